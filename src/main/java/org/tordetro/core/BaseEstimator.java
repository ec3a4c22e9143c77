package org.tordetro.core;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every estimator: carries its parameters by name and can be serialized
 */
public abstract class BaseEstimator implements Serializable {
    protected final Map<String, Object> params = new LinkedHashMap<>();

    /**
     * A copy of the parameters by name
     */
    public Map<String, Object> getParams() {
        return new LinkedHashMap<>(params);
    }

    /**
     * Set parameters by name; the others keep their values
     */
    public BaseEstimator setParams(Map<String, Object> newParams) {
        params.putAll(newParams);
        return this;
    }

    /**
     * A numeric parameter's value
     */
    protected double param(String name) {
        return ((Number) params.get(name)).doubleValue();
    }
}
