package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Arrays;
import java.util.List;

// A statistics event of the TSM jobs, as it is recorded: what happened and its values (status codes, counts, error codes).
public abstract class RecordedEvent implements StatisticEvent {
    private final String name;
    private final List<Object> values;

    protected RecordedEvent(String name, Object... values) {
        this.name = name;
        this.values = Arrays.asList(values);
    }

    public String getName() {
        return name;
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + values;
    }
}
