package landscapecontext;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Renderer;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.Moment;

/**
 * The landscape context: what a landscape shows and where it draws. It holds the landscape
 * registry, the renderer, the location and its moment, and tells of each change; a live moment
 * tells of a light change at each minute of the clock, as the sun moves.
 */
public class LandscapeContext {
    private final LandscapeRegistry landscapeRegistry;
    private final Renderer renderer;
    private final Location location;
    private final Moment moment;
    private boolean enabled = true;
    private int mode;
    private final InputLock inputLock = new InputLock();
    private final Calendar calendar;
    private yo.lib.mp.model.weather.Weather weather = new yo.lib.mp.model.weather.Weather();
    public final Signal<DeltaEvent> onContextChange = new Signal<>();

    public LandscapeContext(LandscapeRegistry landscapeRegistry, Renderer renderer, Location location) {
        this.landscapeRegistry = landscapeRegistry;
        this.renderer = renderer;
        this.location = location;
        // This context builds and owns the moment, using the location's time zone at construction.
        this.moment = new Moment(location.getInfo().getTimeZone());
        calendar = new Calendar(moment);
        // Only a live moment follows the clock. A local time set through setLocalTime stays fixed
        // between minutes.
        util.Clock.INSTANCE.getOnMinute().add(time -> {
            if (moment.isLive()) dispatchLightChange();
            // The Kotlin listener type expects Unit as its return value.
            return kotlin.Unit.INSTANCE;
        });
    }

    /** The context's mode, as the host sets it; the village hides its buttons in modes 2 and 4. */
    public int getMode() { return mode; }
    /**
     * Unlike the weather and the time, setting the mode tells no listener.
     */
    public void setMode(int value) { mode = value; }
    public InputLock getInputLock() { return inputLock; }
    public Calendar getCalendar() { return calendar; }
    public yo.lib.mp.model.weather.Weather getWeather() { return weather; }

    /** Sets the weather, as the weather server does, and tells of the change. */
    public void setWeather(yo.lib.mp.model.weather.Weather value) {
        weather = value;
        // A weather change is sent as a light change only, with no moment or time flags.
        dispatchLightChange();
    }

    private void dispatchLightChange() {
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.setLight(true);
        dispatchChange(delta);
    }

    public LandscapeRegistry getLandscapeRegistry() { return landscapeRegistry; }
    public Renderer getRenderer() { return renderer; }
    public Location getLocation() { return location; }
    public Moment getMoment() { return moment; }
    public boolean isEnabled() { return enabled; }
    /**
     * Changing this flag sends nothing. Changes made while disabled are not replayed later.
     */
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
        // The moment, time and light flags are all set, so listeners that watch only light also
        // update.
        delta.setMomentModelDelta(new yo.lib.mp.model.location.moment.MomentModelDelta(true));
        delta.setTimeChanged(true);
        delta.setLight(true);
        dispatchChange(delta);
    }

    public void dispatchChange(LandscapeContextDelta delta) {
        // While disabled, changes are dropped, not queued.
        if (enabled) onContextChange.dispatch(new DeltaEvent(delta));
    }
}
