package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The optional policies that the cloud SDK applies when the indicator is in use.
 */
public class LaunchingInnerCommonIndicator extends ValueObject {
    private List<String> optionalPolicies = new ArrayList<>();
    private boolean useFlag;

    public List<String> getOptionalPolicies() {
        return optionalPolicies;
    }

    public boolean isUseFlag() {
        return useFlag;
    }
}
