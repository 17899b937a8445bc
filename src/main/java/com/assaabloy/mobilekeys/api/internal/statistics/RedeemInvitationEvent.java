package com.assaabloy.mobilekeys.api.internal.statistics;

public class RedeemInvitationEvent extends StatisticEvent {
    public RedeemInvitationEvent(int statusCode) {
        super("redeemInvitation", statusCode);
    }
}
