package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Arrays;
import java.util.List;

// One statistics record: what happened and its values (status codes, counts, error codes).
public abstract class StatisticEvent {
    private final String name;
    private final List<Object> values;

    protected StatisticEvent(String name, Object... values) {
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
