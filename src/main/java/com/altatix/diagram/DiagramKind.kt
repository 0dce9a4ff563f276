/*
 * Fixed catalogue of seventeen diagram types, each pairing a stable string id, a display label and
 * the question that the diagram answers.
 */
package com.altatix.diagram

/**
 * Each id is the constant name in lower snake case, so DATA_FLOW becomes data_flow and C4 becomes
 * c4. Labels can differ from the names: STATE shows as State machine, and DATA_FLOW shows as Data
 * journey.
 */
enum class DiagramKind(val id: String, val label: String, val question: String) {
    /**
     * Declaration order sets each ordinal and the order of entries, so reordering changes any
     * listing or storage that relies on ordinals.
     */
    ACTIVITY("activity", "Activity", "What can this function do next?"),
    SEQUENCE("sequence", "Sequence", "What happens from this entry point?"),
    DATABASE("database", "Database", "How is data stored and related?"),
    CLASS("class", "Class", "What owns this behavior?"),
    OBJECT("object", "Object", "How are these instances connected?"),
    INFRASTRUCTURE("infrastructure", "Infrastructure", "Which resources connect this service?"),
    STATE("state", "State machine", "What states can this thing be in, and how does it change?"),
    DATA_FLOW("data_flow", "Data journey", "Where does this value come from and where does it go?"),
    EVENT_FLOW("event_flow", "Event flow", "Who publishes, consumes, retries, or drops this event?"),
    COMPONENT("component", "Component", "Which modules own and depend on this behavior?"),
    DEPENDENCY("dependency", "Dependency", "What breaks if this module or library changes?"),
    DEPLOYMENT("deployment", "Deployment", "Where does this software run?"),
    C4("c4", "C4 architecture", "How does the system look at this zoom level?"),
    ENTITY_RELATIONSHIP("entity_relationship", "Entity relationship", "How do business concepts relate?"),
    TIMING("timing", "Timing", "What changes over time, and where can concurrency race?"),
    CALL_TREE("call_tree", "Call tree", "Which calls dominate this path?"),
    DECISION("decision", "Decision tree", "Which conditions lead to this outcome?"),
}
