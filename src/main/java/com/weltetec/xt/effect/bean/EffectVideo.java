/*
 * Describes a layer that plays one video file, named by videoName under the caller's root, with a
 * blend mode and a frame time. That file is its only material and the only thing isMaterialsExist
 * checks.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class EffectVideo extends EffectLayer {

    public String videoName;
    public int blendMode;
    /**
     * Defaults to -1, not 0, when JSON omits it.
     */
    public float frameTime = -1;

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        // Needs videoName set: File's constructor throws NullPointerException for a null child
        // name.
        return Collections.singletonList(new File(rootDir, videoName));
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectVideo effectVideo = new EffectVideo();
        effectVideo.type = this.type;
        effectVideo.landmarkType = this.landmarkType;
        effectVideo.adjust = this.adjust;
        effectVideo.background = this.background;
        effectVideo.evaluateDuration = this.evaluateDuration;
        effectVideo.elapsedTimeUs = this.elapsedTimeUs;
        effectVideo.videoName = this.videoName;
        effectVideo.blendMode = this.blendMode;
        effectVideo.frameTime = this.frameTime;
        effectVideo.intensity = intensity;
        effectVideo.defaultIntensity = this.defaultIntensity;
        effectVideo.max = this.max;
        effectVideo.min = this.min;
        return effectVideo;
    }

    @JsonIgnore
    @Override
    public boolean isMaterialsExist(File rootDir) {
        return new File(rootDir, videoName).exists();
    }

}
