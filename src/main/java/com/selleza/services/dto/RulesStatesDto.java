/*
 * Value object that maps string keys to per-rule counter snapshots. Each RuleState also carries
 * its own ruleId.
 */
package com.selleza.services.dto;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Value;

@Value
public class RulesStatesDto {

    private Map<String, RuleState> states;

    public RulesStatesDto(Map<String, RuleState> states) {
        this.states = states;
    }

    /**
     * The counters are boxed Longs, so any of them can be null when a value is not supplied.
     */
    @Value
    public static class RuleState {
        private String ruleId;
        private Long evaluations;
        private Long packets;
        private Long bytes;
        private Long states;

        /**
         * Lets a JSON mapper build each nested state by property name.
         */
        @ConstructorProperties({"ruleId", "evaluations", "packets", "bytes", "states"})
        public RuleState(String ruleId, Long evaluations, Long packets, Long bytes, Long states) {
            this.ruleId = ruleId;
            this.evaluations = evaluations;
            this.packets = packets;
            this.bytes = bytes;
            this.states = states;
        }
    }

}
