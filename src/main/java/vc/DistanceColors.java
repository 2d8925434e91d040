package vc;

import landscapecontext.LandscapeContextDelta;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Renderer;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.Moment;

/**
 * The landscape context: what a landscape shows and where it draws. It holds the landscape
 * registry, the renderer, the location and its moment, and tells of each change.
 */
public class DistanceColors {
    private final LandscapeRegistry landscapeRegistry;
    private final Renderer renderer;
    private final Location location;
    private final Moment moment;
    private boolean enabled = true;
    public final Signal<DeltaEvent> onContextChange = new Signal<>();

    public DistanceColors(LandscapeRegistry landscapeRegistry, Renderer renderer, Location location) {
        this.landscapeRegistry = landscapeRegistry;
        this.renderer = renderer;
        this.location = location;
        this.moment = new Moment(location.getInfo().getTimeZone());
    }

    public LandscapeRegistry getLandscapeRegistry() { return landscapeRegistry; }
    public Renderer getRenderer() { return renderer; }
    public Location getLocation() { return location; }
    public Moment getMoment() { return moment; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean value) { enabled = value; }

    /** Sets the moment's local time, as the time bar does, and tells of the change. */
    public void setLocalTime(long localMs) {
        moment.setLocalTime(localMs);
        onMomentChange();
    }

    public void setLive() {
        moment.setLive();
        onMomentChange();
    }

    private void onMomentChange() {
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.setMomentModelDelta(new yo.lib.mp.model.location.moment.MomentModelDelta(true));
        delta.setTimeChanged(true);
        delta.setLight(true);
        dispatchChange(delta);
    }

    public void dispatchChange(LandscapeContextDelta delta) {
        if (enabled) onContextChange.dispatch(new DeltaEvent(delta));
    }
}
