/*
 * Abstract class with no members, used as the base of CameraServiceImpl.
 */
package com.car.camera;

public abstract class CameraBase {
}
