package com.ralmelix.livemark.parse.stage;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.tree.condition.LanguageDetected;
import com.ralmelix.livemark.tree.condition.LengthCheck;
import com.ralmelix.livemark.tree.condition.ResultCheck;

/**
 * Static registry of validation stages keyed by negative indices.
 */
public class ValidationStages {

    public static final int WORDLESS_FORK = -1;
    public static final int LANGUAGE_VALIDATION = -2;
    public static final int COVERAGE_CHECK = -3;

    private static ValueRegistry<ValidationStage> registry = new ValueRegistry<ValidationStage>();

    static {
        // Defaults are registered at class load, so registering these indices again throws; use
        // overwrite to replace them.
        register(new LengthCheck(), WORDLESS_FORK, "Wordless fork");
        register(new LanguageDetected(), LANGUAGE_VALIDATION, "Language validation");
        register(new ResultCheck(), COVERAGE_CHECK, "Coverage check");
    }

    private ValidationStages() {
        // static class
    }

    /**
     * Returns description for the specified validator index.
     *
     * @param index of the validator
     * @return description string
     */
    public static String getName(int index) {
        return registry.getDescription(index);
    }

    public static ValidationStage getStage(int index) {
        return registry.getValue(index);
    }

    /**
     * New stages need an index not used yet, otherwise IllegalArgumentException is thrown.
     */
    public static void register(ValidationStage stage, int index, String description) {
        registry.register(stage, index, description);
    }

    /**
     * Replace particular validator implementation with custom one
     *
     * @param stage       to replace
     * @param index       position in the registry
     * @param description replacement name
     */
    public static void overwrite(ValidationStage stage, int index, String description) {
        registry.overwrite(stage, index, description);
    }

    /**
     * Validation stage.
     */
    public interface ValidationStage {

        /**
         * Validation passed
         */
        public final static int PASS = 0;

        /**
         * Validation failed
         */
        public final static int FAIL = 1;

        /**
         * Returns true if this stage handles the given result.
         *
         * @param result validation result
         * @return true if validation results are relevant
         */
        public boolean matches(int result);

        /**
         * @param query page details
         * @return validation result
         */
        public int apply(ParseStep pipeline, ParseContext query);
    }
}
