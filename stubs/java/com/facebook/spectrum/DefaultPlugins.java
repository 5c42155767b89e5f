// Stand-in for spectrum-default (not served): its plugins are native JPEG/PNG/WebP codecs, which don't run here, so it hands Spectrum none.
package com.facebook.spectrum;

import com.facebook.spectrum.plugins.SpectrumPlugin;

public final class DefaultPlugins {
    private DefaultPlugins() {
    }

    public static SpectrumPlugin[] get() {
        return new SpectrumPlugin[0];
    }
}
