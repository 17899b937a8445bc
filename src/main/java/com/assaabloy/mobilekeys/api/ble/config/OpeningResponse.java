package com.assaabloy.mobilekeys.api.ble.config;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;

public class OpeningResponse {
    final byte[] responsePayload;
    public final byte statusCode;
    public final OpeningStatus status;

    public OpeningResponse(byte[] data) {
        this.statusCode = (data == null || data.length <= 0) ? -1 : data[0];
        byte[] payload = new byte[0];
        if (data != null && data.length > 1) {
            payload = new byte[(data.length - 1)];
            System.arraycopy(data, 1, payload, 0, data.length - 1);
        }
        this.responsePayload = payload;
        int i = this.statusCode;
        this.status = i != 1 ? i != 2 ? i != 3 ? (i == 4 || i == 5 || i == 6) ? OpeningStatus.TIMED_OUT : OpeningStatus.READER_FAILURE : OpeningStatus.READER_ANTI_PASSBACK : OpeningStatus.REJECTED : OpeningStatus.SUCCESS;
    }
}
