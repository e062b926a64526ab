/*
 * Groups the constants, the result and reason enums and the two NeoForge events used by the
 * coupling code. Coupled and Uncoupled only carry data: each constructor stores its arguments, and
 * the accessors return them unchanged. The private constructor means the class is never
 * instantiated and only its static members are used.
 */
package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.vehicle.Coupling;

import net.neoforged.bus.api.Event;

/**
 * Coupling result codes, uncoupling reasons and the events fired when links
 * form or go.
 */
public final class Couplings {

    private Couplings() {
    }

    public static final double BREAK_M = 1.0;

    /** Outcome of a coupling attempt. */
    public enum Result { OK, TOO_FAR, ALREADY, CYCLE, NOT_READY, OTHER_LEVEL }

    /** Why a link was removed. */
    public enum Reason { COMMAND, FAULT, REMOVED, MOVED, BROKEN }

    /** Fired when a link forms. */
    public static final class Coupled extends Event {
        /**
         * This event extends Event without ICancellableEvent, so listeners are told about a link
         * that formed and cannot veto it.
         */
        private final PartVehicle leader;
        private final PartVehicle follower;
        private final Coupling coupling;

        public Coupled(PartVehicle leader, PartVehicle follower, Coupling coupling) {
            this.leader = leader;
            this.follower = follower;
            this.coupling = coupling;
        }

        public PartVehicle leader() {
            return leader;
        }

        public PartVehicle follower() {
            return follower;
        }

        public Coupling coupling() {
            return coupling;
        }
    }

    /** Fired when a link is removed. */
    public static final class Uncoupled extends Event {
        /**
         * Listeners get each side both as an entity and as a UUID. The constructor checks neither
         * that the two agree nor that either is non-null.
         */
        private final PartVehicle leader;
        private final PartVehicle follower;
        private final java.util.UUID leaderId;
        private final java.util.UUID followerId;
        private final Reason reason;

        public Uncoupled(PartVehicle leader, PartVehicle follower, java.util.UUID leaderId,
                         java.util.UUID followerId, Reason reason) {
            this.leader = leader;
            this.follower = follower;
            this.leaderId = leaderId;
            this.followerId = followerId;
            this.reason = reason;
        }

        public PartVehicle leader() {
            return leader;
        }

        public PartVehicle follower() {
            return follower;
        }

        public java.util.UUID leaderId() {
            return leaderId;
        }

        public java.util.UUID followerId() {
            return followerId;
        }

        public Reason reason() {
            return reason;
        }
    }

    /**
     * This constant is package-private, unlike the two public ones, so only code in this package
     * can read it.
     */
    static final int MOST_LINKS = 64;

    public static final int PATIENCE_TICKS = 200;
}
