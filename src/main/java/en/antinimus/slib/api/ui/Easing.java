package en.antinimus.slib.api.ui;

/**
 * Easing curve for {@link Animation} and {@link Style}: maps linear progress in [0, 1] to eased
 * progress, taking 0 to 0 and 1 to 1.
 */
@FunctionalInterface
public interface Easing {

    Easing LINEAR = t -> t;

    /** Quadratic: starts fast and slows into the target. */
    Easing EASE_OUT = t -> 1.0 - (1.0 - t) * (1.0 - t);

    /** Cubic: a stronger slow-down than {@link #EASE_OUT}. */
    Easing EASE_OUT_CUBIC = t -> 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);

    double apply(double t);
}
