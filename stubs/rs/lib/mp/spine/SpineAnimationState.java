// Stand-in for a Spine animation state: a current entry and a queue on each track. Entries are
// set, queued after the current one, emptied or cleared; update() advances the current entries
// and tells their listeners of start, interrupt, end, complete, dispose and named events.
package rs.lib.mp.spine;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class SpineAnimationState {
    private final SpineObject owner;
    private final Map<Integer, SpineTrackEntry> current = new HashMap<>();
    private final Map<Integer, ArrayDeque<SpineTrackEntry>> queues = new HashMap<>();

    SpineAnimationState(SpineObject owner) { this.owner = owner; }

    public boolean hasAnimation(String name) { return owner.getSkeletonData().getClips().containsKey(name); }

    public SpineTrackEntry getCurrent(int track) { return current.get(track); }

    public Map<Integer, SpineTrackEntry> getTracks() { return current; }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        SpineClip clip = owner.getSkeletonData().getClips().get(name);
        // An unknown name leaves the track as it is and gives a detached entry with no clip,
        // unlike the Spine runtime, which throws; addAnimation below does the same.
        if (clip == null) return new SpineTrackEntry(null, loop);
        queue(track).clear();
        SpineTrackEntry entry = new SpineTrackEntry(clip, loop);
        replace(track, entry);
        return entry;
    }

    /** Queues the clip to start when the track's current entry completes. */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        SpineClip clip = owner.getSkeletonData().getClips().get(name);
        if (clip == null) return new SpineTrackEntry(null, loop);
        SpineTrackEntry entry = new SpineTrackEntry(clip, loop);
        SpineTrackEntry last = queue(track).isEmpty() ? current.get(track) : queue(track).peekLast();
        if (last == null) {
            replace(track, entry);
            return entry;
        }
        // The delay argument is ignored here, and the start comes from the last entry alone; in
        // the Spine runtime a positive delay is the time after the previous entry starts, and zero
        // or less is added to the previous clip's end less the mix.
        float duration = last.getTrackDuration();
        if (duration == 0f) entry.delay = last.getTrackTime();
        else if (last.loop) entry.delay = duration * (1 + (int) (last.getTrackTime() / duration));
        else entry.delay = Math.max(duration, last.getTrackTime());
        queue(track).add(entry);
        return entry;
    }

    /** Ends the track's clip; the track then holds an empty entry, already complete. */
    public void setEmptyAnimation(int track, float mixDuration) {
        // The track switches to the empty entry at once and mixDuration is only stored on it,
        // whereas the Spine runtime fades the old clip out over mixDuration.
        queue(track).clear();
        SpineTrackEntry empty = new SpineTrackEntry(SpineClip.EMPTY, false);
        empty.setMixDuration(mixDuration);
        replace(track, empty);
    }

    public void clearTracks() {
        for (Integer track : new java.util.ArrayList<>(current.keySet())) {
            queue(track).clear();
            replace(track, null);
        }
        current.clear();
    }

    private ArrayDeque<SpineTrackEntry> queue(int track) { return queues.computeIfAbsent(track, t -> new ArrayDeque<>()); }

    private void replace(int track, SpineTrackEntry entry) {
        SpineTrackEntry old = current.get(track);
        if (entry == null) current.remove(track);
        else current.put(track, entry);
        if (old != null) {
            tell(old, 1, old.getAnimationName());
            tell(old, 2, old.getAnimationName());
            tell(old, 4, old.getAnimationName());
        }
        if (entry != null) tell(entry, 0, entry.getAnimationName());
    }

    private void tell(SpineTrackEntry entry, int type, String name) {
        if (entry.listener != null && entry.clip != SpineClip.EMPTY) entry.listener.onEvent(this, type, entry, name == null ? "" : name);
    }

    /** Advances every track by seconds, scaled by each entry's time scale. */
    public void update(float seconds) {
        for (Integer track : new java.util.ArrayList<>(current.keySet())) {
            float left = seconds;
            SpineTrackEntry entry = current.get(track);
            while (entry != null) {
                float before = entry.getTrackTime();
                float after = before + left * entry.getTimeScale();
                float duration = entry.getTrackDuration();
                entry.setTrackTime(after);
                for (kotlin.Pair<String, Float> event : entry.clip.getEvents()) {
                    float t = event.getSecond();
                    if (duration > 0f && crossed(before, after, t, duration, entry.loop)) tell(entry, 5, event.getFirst());
                }
                if (duration <= 0f ? before == 0f && after >= 0f : crossedEnd(before, after, duration, entry.loop)) tell(entry, 3, entry.getAnimationName());
                if (current.get(track) != entry) break;
                ArrayDeque<SpineTrackEntry> q = queue(track);
                if (q.isEmpty() || after < q.peek().delay) break;
                left = entry.getTimeScale() == 0f ? 0f : (after - q.peek().delay) / entry.getTimeScale();
                SpineTrackEntry next = q.poll();
                replace(track, next);
                entry = current.get(track) == next ? next : null;
            }
        }
    }

    private static boolean crossedEnd(float before, float after, float duration, boolean loop) {
        if (!loop) return before < duration && after >= duration;
        return Math.floor(after / duration) > Math.floor(before / duration);
    }

    private static boolean crossed(float before, float after, float t, float duration, boolean loop) {
        if (!loop) return before <= t && after > t || before == 0f && t == 0f && after > 0f;
        double cycles = Math.floor(before / duration);
        for (double c = cycles; c * duration + t <= after; c++) {
            double at = c * duration + t;
            if (at >= before && at < after) return true;
        }
        return false;
    }
}
