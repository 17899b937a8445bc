package com.assaabloy.mobilekeys.api.internal.statistics;

public class RedeemInvitationEvent extends RecordedEvent {
    public RedeemInvitationEvent(int statusCode) {
        super("redeemInvitation", statusCode);
    }
}
