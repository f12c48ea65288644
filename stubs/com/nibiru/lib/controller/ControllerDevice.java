/*
 * Stand-in for a gamepad driver's service (a device), which no registry serves: a connected pad.
 */
package com.nibiru.lib.controller;

public class ControllerDevice {
}
