package be.zalbera.ilabt.jfed;

/**
 * The authorities module of the older programs: the same testbed directory as {@link BasicTestbedInfoModule}.
 */
public class BasicAuthoritiesModule extends BasicTestbedInfoModule {
}
