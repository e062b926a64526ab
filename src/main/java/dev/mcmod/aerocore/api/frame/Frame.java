package dev.mcmod.aerocore.api.frame;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A three-dimensional frame to be solved: nodes, and the members between them.
 *
 * The geometry is the whole input. Whether the frame is connected is not checked
 * here; {@link FrameSolver} checks it when it factors. Supports are arguments of
 * the solve rather than part of the frame, so one frame can be answered under
 * several loads without being described twice.
 */
public final class Frame {

    /** A joint that fully restrains its members from twisting. */
    public static final double WELDED = 1.0;

    /** A riveted joint, restraining twist partly. */
    public static final double RIVETED = 0.7;

    /** A bolted joint, restraining twist half as much as a weld. */
    public static final double BOLTED = 0.5;

    /** A joint that resists no twist. */
    public static final double UNRESTRAINED = 0.0;

    /**
     * @param up sets the roll of the section about the member's axis
     * @param jointFactor 0 leaves the member's torsion at G·J, 1 takes the
     *           section's fully restrained torsion; values between interpolate
     */
    public record Member(int a, int b, Section section, FrameMaterial material,
            Vec3d up, double jointFactor) {
    }

    /**
     * Ids are list positions. Nothing is ever removed, so an id stays valid once it is handed out.
     */
    private final List<Vec3d> nodes = new ArrayList<>();
    private final List<Member> members = new ArrayList<>();

    /** @return the id the node is answered to throughout */
    public int node(final Vec3d position) {
        // Coincident nodes are accepted here; only a member between them is refused.
        nodes.add(Objects.requireNonNull(position, "position"));
        return nodes.size() - 1;
    }

    public int member(final int a, final int b, final Section section,
            final FrameMaterial material, final Vec3d up, final double jointFactor) {
        checkNode(a);
        checkNode(b);
        if (a == b) {
            throw new IllegalArgumentException("A member joins two nodes");
        }
        Objects.requireNonNull(section, "section");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(up, "up");
        // Written negated so that NaN is refused as well as values outside 0..1.
        if (!(jointFactor >= 0.0 && jointFactor <= 1.0)) {
            throw new IllegalArgumentException("The joint factor is 0..1");
        }
        // A member and its own up need to stand at an angle; drawn along its up,
        // the roll cannot be found and there is no section to place.
        final Vec3d along = this.nodes.get(b).subtract(this.nodes.get(a));
        final double length = along.length();
        // The limit is an absolute 1e-6 m, and a NaN length also fails.
        if (!(length > 1e-06)) {
            throw new IllegalArgumentException("Nodes " + a + " and " + b + " are at the same place");
        }
        final Vec3d x = along.scale(1.0 / length);
        final Vec3d across = up.subtract(x.scale(up.dot(x)));
        // The test is relative to up's own length, so up need not be a unit vector. A zero up
        // leaves across at zero and is refused.
        if (!(across.length() > 1e-06 * up.length())) {
            throw new IllegalArgumentException("A member's up vector must not lie along it");
        }
        members.add(new Member(a, b, section, material, up, jointFactor));
        return members.size() - 1;
    }

    public int nodeCount() {
        return nodes.size();
    }

    public int memberCount() {
        return members.size();
    }

    public Vec3d position(final int node) {
        checkNode(node);
        return nodes.get(node);
    }

    public Member member(final int index) {
        return members.get(index);
    }

    /**
     * These are read-only views that follow later additions, not copies.
     */
    public List<Vec3d> nodes() {
        return Collections.unmodifiableList(nodes);
    }

    public List<Member> members() {
        return Collections.unmodifiableList(members);
    }

    /** @return the length L, in metres, of a member */
    public double lengthM(final int member) {
        final Member m = members.get(member);
        // Worked out from the node positions on every call; nothing is stored.
        return nodes.get(m.b()).subtract(nodes.get(m.a())).length();
    }

    /**
     * The member's local axes as unit vectors: x along the member, y the part of
     * {@code up} across it, z completing them.
     */
    public Vec3d[] axes(final int member) {
        final Member m = members.get(member);
        final Vec3d x = nodes.get(m.b()).subtract(nodes.get(m.a())).normalized();
        // Reach up to the row axis by losing what runs along the member, so y
        // stays in the plane up faces for it. x crossed with that is the local
        // z, the face's other axis.
        final Vec3d y = m.up().subtract(x.scale(m.up().dot(x))).normalized();
        return new Vec3d[] {x, y, x.cross(y)};
    }

    /**
     * The torsional stiffness this member carries: G·J where the joint is free,
     * the section's restrained torsion where it is fully held, and interpolated
     * by the joint factor between.
     */
    public double torsionNm2(final int member) {
        final Member m = members.get(member);
        final double gj = m.material().shearModulusPa() * m.section().torsionM4();
        // With GJ 100, restrained torsion 300 and a factor of 0.5, this gives 100 + 0.5·200 = 200.
        // A factor of 0 returns GJ unchanged.
        return gj + m.jointFactor() * (m.section().restrainedTorsionNm2(m.material(), lengthM(member)) - gj);
    }

    private void checkNode(final int node) {
        if (node < 0 || node >= nodes.size()) {
            throw new IllegalArgumentException("No node " + node);
        }
    }
}
