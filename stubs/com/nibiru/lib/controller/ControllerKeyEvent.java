/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: a pad's key event as its listener gets it.
 */
package com.nibiru.lib.controller;

public class ControllerKeyEvent {
}
