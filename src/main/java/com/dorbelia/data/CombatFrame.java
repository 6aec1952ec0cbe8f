package com.dorbelia.data;

/**
 * One telemetry sample of one player, taken each tick by the collector and marked when the player
 * attacks. A new frame starts with no target, no attack interval, no recent knockback and full TPS.
 */
public class CombatFrame implements Cloneable {
    public long timeMs;
    public int tick;

    public float yaw;
    public float pitch;
    public float deltaYaw;
    public float deltaPitch;
    public float yawVel;
    public float pitchVel;
    public double lookX;
    public double lookY;
    public double lookZ;

    public double distToTarget = -1;
    public float angleToTarget = -1f;
    public String targetId = "none";
    public boolean targetSwitch;

    public double attackerSpeed;
    public double attackerDx;
    public double attackerDy;
    public double attackerDz;
    public double targetSpeed;
    public double relSpeed;
    public double velMag;
    public float moveVsLook;

    public boolean sprint;
    public boolean sneak;
    public boolean onGround;
    public boolean jumping;

    public int ticksSinceKnockback = 100;
    public int ping;
    public double tps = 20.0;
    public int nearbyCount;

    public boolean isAttack;
    public long attackIntervalMs = -1;

    /** Every field is a primitive or an immutable String, so a field copy is independent. */
    public CombatFrame copy() {
        try {
            return (CombatFrame) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
