package co.tornetro.testing;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's native libraries are device code: SoLoader.init switches to SoLoader's test mode. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    public static Context initializedWith;

    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {
        SoLoader.setInTestMode();
        initializedWith = context;
    }
}
