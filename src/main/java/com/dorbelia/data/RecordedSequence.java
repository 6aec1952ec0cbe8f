package com.dorbelia.data;

import com.dorbelia.features.FeatureExtractor;

import java.util.List;

/** One labelled window of frames around an attack, as stored in the dataset file. */
public class RecordedSequence {
    public String sessionId;
    /** The Label's name, so an unknown name in the file reads back as no label. */
    public String label;
    public List<CombatFrame> frames;

    public RecordedSequence(String sessionId, Label label, List<CombatFrame> frames) {
        this.sessionId = sessionId;
        this.label = label.name();
        this.frames = frames;
    }

    public Label labelEnum() {
        try {
            return label == null ? null : Label.valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isValid() {
        return frames != null && frames.size() == FeatureExtractor.WINDOW_SIZE && labelEnum() != null;
    }
}
