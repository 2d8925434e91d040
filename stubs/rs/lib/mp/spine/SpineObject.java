// Stand-in for the engine library's Spine object: a display object playing clips of one of its
// skeletons (placeholder skeleton data) on tracks, with a skin, slot colours and attachments, and
// other Spine objects attached to slots. While playing, update() moves its tracks on; nothing is drawn.
package rs.lib.mp.spine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import rs.lib.mp.pixi.Container;

public class SpineObject extends Container {
    private final List<SpineSkeletonData> skeletons;
    private SpineSkeletonData skeletonData;
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final SpineSkeleton skeleton = new SpineSkeleton(this);
    private final Map<String, float[]> slotColorTransforms = new LinkedHashMap<>();
    private final Map<String, String> attachments = new LinkedHashMap<>();
    private final Map<String, SpineObject> attachedSkeletons = new LinkedHashMap<>();
    private boolean playing;
    private float defaultMix;

    public SpineObject(List<SpineSkeletonData> skeletons) {
        this.skeletons = skeletons;
        this.skeletonData = skeletons.get(0);
        attachments.putAll(skeletonData.getSlots());
    }

    public List<SpineSkeletonData> getSkeletons() { return skeletons; }
    public SpineSkeletonData getSkeletonData() { return skeletonData; }
    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean value) { playing = value; }
    public void setDefaultMix(float value) { defaultMix = value; }
    public Map<String, SpineObject> getAttachedSkeletons() { return attachedSkeletons; }

    /** Switches to the skeleton loaded from the file; its tracks start empty. */
    public void setSkeleton(String fileName) {
        for (SpineSkeletonData data : skeletons) {
            if ((data.getName() + ".skel").equals(fileName)) {
                state.clearTracks();
                skeletonData = data;
                attachments.clear();
                attachments.putAll(data.getSlots());
                return;
            }
        }
        throw new IllegalArgumentException("no skeleton " + fileName);
    }

    /** Sets a clip on a track, or with queue, plays it after the track's current clip. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        SpineTrackEntry entry = queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
        if (!entry.isNull()) entry.setMixDuration(defaultMix);
        return entry;
    }

    public void setSlotColorTransform(String slot, float[] values) { slotColorTransforms.put(slot, values); }

    public void setAttachment(String slot, String attachment) {
        if (!skeletonData.getSlots().containsKey(slot)) throw new IllegalArgumentException("no slot " + slot);
        attachments.put(slot, attachment);
    }

    public void attachSkeletonToSlot(String slot, String bone, float scale, float angBias, float sx, float sy, float x, float y, float mixDuration, SpineObject obj) {
        removeSkeletonFromSlot(slot);
        attachedSkeletons.put(slot, obj);
        obj.setPosition(sx + x, sy + y);
        obj.setScale(scale);
        addChild(obj);
    }

    public void removeSkeletonFromSlot(String slot) {
        SpineObject obj = attachedSkeletons.remove(slot);
        if (obj != null && obj.getParent() == this) removeChild(obj);
    }

    /** Moves the clips on by seconds, and those of the attached skeletons. */
    public void update(float seconds) {
        state.update(seconds);
        for (SpineObject obj : new java.util.ArrayList<>(attachedSkeletons.values())) obj.update(seconds);
    }

    @Override
    public String describe() {
        StringBuilder b = new StringBuilder(super.describe()).append(" skel=").append(skeletonData.getName());
        if (skeleton.getSkin() != null && !skeleton.getSkin().isEmpty()) b.append(" skin=").append(skeleton.getSkin());
        for (Map.Entry<Integer, SpineTrackEntry> e : new TreeMap<>(state.getTracks()).entrySet()) {
            b.append(" tr").append(e.getKey()).append("=").append(e.getValue());
        }
        for (String slot : attachedSkeletons.keySet()) b.append(" slot ").append(slot).append(" holds a skeleton");
        return b.toString();
    }
}
