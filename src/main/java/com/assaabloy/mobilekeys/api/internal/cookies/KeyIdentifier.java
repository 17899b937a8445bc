package com.assaabloy.mobilekeys.api.internal.cookies;

public final class KeyIdentifier {
    public KeyIdentifier(String name, String tag, ApiClient.RequestMode scope) {
        this.name = name;
        this.tag = tag;
        this.scope = scope;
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
        String ownName = this.name;
        String otherName = keyIdentifier.name;
        if (ownName != null ? !ownName.equals(otherName) : otherName != null) {
            return false;
        }
        if (this.scope != keyIdentifier.scope) {
            return false;
        }
        String ownTag = this.tag;
        String otherTag = keyIdentifier.tag;
        if (ownTag != null) {
            if (ownTag.equals(otherTag)) {
                return true;
            }
        } else if (otherTag == null) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        String name = this.name;
        int hashCode = (name != null ? name.hashCode() : 0) * 31;
        String tag = this.tag;
        int hashCode2 = (hashCode + (tag != null ? tag.hashCode() : 0)) * 31;
        ApiClient.RequestMode requestMode = this.scope;
        return hashCode2 + (requestMode != null ? requestMode.hashCode() : 0);
    }

    public final ApiClient.RequestMode scope;
    public final String name;
    public final String tag;
}
