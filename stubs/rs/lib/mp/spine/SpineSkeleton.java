// Stand-in for a Spine skeleton: its skin, from the skeleton data's skins ("" for none).
package rs.lib.mp.spine;

public class SpineSkeleton {
    private final SpineObject owner;
    private String skin = "";

    SpineSkeleton(SpineObject owner) { this.owner = owner; }

    public String getSkin() { return skin; }

    public void setSkin(String name) {
        if (!name.isEmpty() && !owner.getSkeletonData().getSkins().contains(name)) {
            throw new IllegalArgumentException("Skin not found: " + name);
        }
        skin = name;
    }

    /** Puts the skin's attachments in place. */
    public void setToSetupPose() {}
}
