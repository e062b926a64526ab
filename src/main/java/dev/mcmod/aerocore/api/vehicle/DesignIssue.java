package dev.mcmod.aerocore.api.vehicle;

import java.util.List;
import java.util.Objects;

/** Why a design value is unusable, or only barely usable. */
public record DesignIssue(
        Kind kind,
        String parameter,
        double value,
        double min,
        double max,
        String source,
        String message) {

    public enum Kind {
        /** A value the model cannot use. */
        INVALID,
        /** A value outside the range its source covers. */
        EXTRAPOLATION
    }

    public DesignIssue {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(parameter, "parameter");
        // A null source is stored as an empty string, so it is never null when read back.
        source = source == null ? "" : source;
        Objects.requireNonNull(message, "message");
    }

    public static DesignIssue invalid(String parameter, String message) {
        // An invalid issue has no range, so its value, min and max are all NaN.
        return new DesignIssue(Kind.INVALID, parameter, Double.NaN, Double.NaN, Double.NaN, "", message);
    }

    public static DesignIssue extrapolation(String parameter, double value, double min, double max, String source) {
        return new DesignIssue(Kind.EXTRAPOLATION, parameter, value, min, max, source,
                parameter + " = " + value + " is outside " + min + ".." + max + " (" + source + ")");
    }

    /** Record {@code value} against {@code source} if it is outside {@code [min, max]}. */
    public static void range(List<DesignIssue> out, String parameter, double value,
            double min, double max, String source) {
        // A NaN value compares false both ways and so is never recorded here.
        if (value < min || value > max) {
            out.add(extrapolation(parameter, value, min, max, source));
        }
    }

    /** This issue's parameter, named from somewhere further out. */
    public DesignIssue under(String prefix) {
        String renamed = prefix + "." + parameter;
        // The message gets the prefix only if it starts with the parameter name. For example,
        // prefix "engine" turns "mass = 3.0 is outside ..." into "engine.mass = 3.0 is outside
        // ...".
        return new DesignIssue(kind, renamed, value, min, max, source,
                message.startsWith(parameter) ? prefix + "." + message : message);
    }
}
