// Stand-in for plattysoft's Leonids ParticleSystem (a renderer, not served): takes its settings and draws nothing.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ParticleSystem {
    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds) {
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    /**
     * Draws nothing, unlike Leonids, which bursts the particles from the emitter view.
     */
    public void oneShot(View emitter, int numParticles) {
    }
}
