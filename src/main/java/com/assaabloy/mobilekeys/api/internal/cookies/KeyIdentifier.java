/*
 * Holds a request's URL, body and request mode as an immutable value, with equality and hashing
 * over all three fields. Two identifiers built from the same request therefore compare equal and
 * can share one map or set key.
 */
package com.assaabloy.mobilekeys.api.internal.cookies;

public final class KeyIdentifier {
    public KeyIdentifier(String url, String body, ApiClient.RequestMode mode) {
        this.url = url;
        this.body = body;
        this.mode = mode;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || KeyIdentifier.class != obj.getClass()) {
            return false;
        }
        KeyIdentifier keyIdentifier = (KeyIdentifier) obj;
        String ownUrl = this.url;
        String otherUrl = keyIdentifier.url;
        // Null fields are allowed: two nulls compare equal, but null against a value does not.
        if (ownUrl != null ? !ownUrl.equals(otherUrl) : otherUrl != null) {
            return false;
        }
        if (this.mode != keyIdentifier.mode) {
            return false;
        }
        String ownBody = this.body;
        String otherBody = keyIdentifier.body;
        if (ownBody != null) {
            if (ownBody.equals(otherBody)) {
                return true;
            }
        } else if (otherBody == null) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        String url = this.url;
        // Combines the fields as (url * 31 + body) * 31 + mode, using 0 for any null, so it covers
        // the same three fields that equals compares; all three null gives 0.
        int hashCode = (url != null ? url.hashCode() : 0) * 31;
        String body = this.body;
        int hashCode2 = (hashCode + (body != null ? body.hashCode() : 0)) * 31;
        ApiClient.RequestMode requestMode = this.mode;
        return hashCode2 + (requestMode != null ? requestMode.hashCode() : 0);
    }

    public final ApiClient.RequestMode mode;
    public final String url;
    public final String body;
}
