package crypto.keys;

import java.security.SecureRandom;

public interface KeyCodec {

    vf.r_2 generateParams(SecureRandom random);

    void importKey(vf.g_2 keyData);

    vf.g_2 exportKey();
}
