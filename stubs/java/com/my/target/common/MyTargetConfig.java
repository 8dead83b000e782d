// Stand-in for the myTarget SDK's configuration: the test devices.
package com.my.target.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MyTargetConfig {
    private final List<String> testDevices;

    private MyTargetConfig(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public List<String> getTestDevices() {
        return testDevices;
    }

    public static final class Builder {
        private List<String> testDevices = Collections.emptyList();

        public Builder from(MyTargetConfig config) {
            testDevices = config.testDevices;
            return this;
        }

        public Builder withTestDevices(String... devices) {
            testDevices = Arrays.asList(devices);
            return this;
        }

        public MyTargetConfig build() {
            return new MyTargetConfig(testDevices);
        }
    }
}
