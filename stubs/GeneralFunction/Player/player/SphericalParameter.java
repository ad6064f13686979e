// Stand-in for the 360 renderer's view parameters (the renderer library is not to be had).
package GeneralFunction.Player.player;

/** Where the 360 view looks and how it is drawn. */
public class SphericalParameter {
    public float angleX, angleY, fieldOfView = 90f, zoom = 1f;
    public float xAxis, yAxis, focalLength;
    public int playerFormat, viewType, interactiveMode;
}
