/*
 * Hands out the two generator kinds, a plain RSpecGenerator and a StitchingTestRSpecGenerator,
 * both declared never null.
 */
package be.zalbera.ilabt.jfed.rspec.generator;

import javax.annotation.Nonnull;

public interface RSpecGeneratorFactory {

    @Nonnull
    RSpecGenerator createRSpecGenerator();

    @Nonnull
    StitchingTestRSpecGenerator createStitchingTestRSpecGenerator();

}
