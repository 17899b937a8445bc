/*
 * Defines two conversions of a long into non-null text, the second also taking three optional
 * strings that may be null.
 */
package com.assaabloy.mobilekeys.api.internal.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StringFormatter {
    @NotNull
    String describe(long value);

    @NotNull
    String describeWith(long value, @Nullable String first, @Nullable String second, @Nullable String third);
}
