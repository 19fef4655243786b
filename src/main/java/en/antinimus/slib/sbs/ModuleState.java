package en.antinimus.slib.sbs;

/**
 * State machine for an SBS-protected subsystem.
 *
 * <ul>
 *   <li>{@link #ENABLED} - normal operation; subsystem executes every gate.
 *   <li>{@link #COOLDOWN} - recently crashed; subsystem is skipped until
 *       {@link IsolationRegistry#clearExpired} sees the cool-down window has
 *       elapsed.
 *   <li>{@link #ISOLATED} - flapping crash; subsystem is permanently skipped
 *       until the registry is reset.
 * </ul>
 */
public enum ModuleState {
    /**
     * Also what stateOf reports for any module the registry is not tracking.
     */
    ENABLED,
    COOLDOWN,
    ISOLATED
}
