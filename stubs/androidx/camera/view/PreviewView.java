/*
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which no registry here serves.
 * The library uses only the type PreviewView.ScaleType, in the scale-type calls that CDCamera1 and
 * CDCamera2 answer with "only CameraX scales", so this holds that type and nothing else.
 */
package androidx.camera.view;

public class PreviewView {
    public enum ScaleType {
    }
}
