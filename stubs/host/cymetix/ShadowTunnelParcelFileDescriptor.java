/*
 * Host stand-in: Robolectric's own ParcelFileDescriptor shadow plus detachFd, which on the JVM
 * would need Android's libcore. As on the device, detachFd hands the descriptor over (the PFD no
 * longer closes it) and a second detach or a use after it fails with "Already closed".
 * Registered in src/test/resources/robolectric.properties.
 */
package cymetix;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunnelParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private boolean detached;

    @Implementation
    protected int detachFd() {
        if (detached) {
            throw new IllegalStateException("Already closed");
        }
        int fd = getFd();
        detached = true;
        return fd;
    }

    @Override
    @Implementation
    protected int getFd() {
        if (detached) {
            throw new IllegalStateException("Already closed");
        }
        return super.getFd();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (!detached) {
            super.close();
        }
    }
}
