/*
 * These boards use DefaultBoardWorkflow unchanged and override nothing.
 */
package com.syravio.temon_mainboard.workflow

internal class Sk918Sk808Workflow : DefaultBoardWorkflow()
