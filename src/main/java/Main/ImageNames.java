package Main;

/**
 * Base resource names of the sprite images and animations
 */
public final class ImageNames
{
    /**
     * Indexed by bubble type. Bubble appends ".png" and ".anu" to each entry.
     */
    public static final String[] names =
    {
        "/amarillo", "/azul", "/celeste", "/morado", "/naranja", "/verde", "/negro", "/rojo", "/multicolor", "/bomb", "/comodin", "/explosion", "/bubble", "/hud", "/igm_rojo"
    };
    public static final int nameCount = names.length;
}
