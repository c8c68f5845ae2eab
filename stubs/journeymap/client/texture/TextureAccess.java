// Stand-in for JourneyMap's TextureAccess: the size accessors JourneyMap mixes into textures.
package journeymap.client.texture;

public interface TextureAccess {
    int journeymap$getWidth();

    int journeymap$getHeight();

    void journeymap$setDisplayWidth(int width);

    void journeymap$setDisplayHeight(int height);
}
