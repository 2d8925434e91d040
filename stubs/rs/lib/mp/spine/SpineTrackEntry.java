// Stand-in for a Spine track entry: a clip playing on a track. Its time advances with the frames
// while it is the track's current entry; a looping clip completes at the end of each cycle.
package rs.lib.mp.spine;

public class SpineTrackEntry {
    final SpineClip clip;
    final boolean loop;
    private float trackTime, timeScale = 1f, mixDuration;
    private boolean reverse;
    SpineAnimationStateListener listener;
    /** For a queued entry: the track time of the entry before it at which it starts. */
    float delay;

    SpineTrackEntry(SpineClip clip, boolean loop) {
        this.clip = clip;
        this.loop = loop;
    }

    /** True for the entry that stands for an unknown clip. */
    public boolean isNull() { return clip == null; }
    public String getAnimationName() { return clip == null ? null : clip.getName(); }
    public float getTrackTime() { return trackTime; }
    void setTrackTime(float value) { trackTime = value; }
    public float getTrackDuration() { return clip == null ? 0f : clip.getDuration(); }
    public float getTrackRemainingTime() { return Math.max(0f, getTrackDuration() - trackTime); }
    public float getAnimationStart() { return 0f; }
    public float getAnimationEnd() { return getTrackDuration(); }
    public boolean isComplete() { return trackTime >= getTrackDuration(); }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float value) { timeScale = value; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float value) { mixDuration = value; }
    public boolean isReverse() { return reverse; }
    public void setReverse(boolean value) { reverse = value; }
    public SpineAnimationStateListener getListener() { return listener; }
    public void setListener(SpineAnimationStateListener value) { listener = value; }

    @Override
    public String toString() { return getAnimationName() + (loop ? " loop" : "") + " t=" + String.format(java.util.Locale.ROOT, "%.2f", trackTime); }
}
