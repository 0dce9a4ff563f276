/*
 * Six evidence levels an edge can carry; edges default to STRUCTURAL.
 */
package com.altatix.diagram

enum class DiagramEvidence { STRUCTURAL, POSSIBLE, EVALUATED, SIMULATED, OBSERVED, UNKNOWN }
