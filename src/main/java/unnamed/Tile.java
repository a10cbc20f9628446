package unnamed;

public final class Tile
{
    public final String name;
    public final String attribution;
    public final String copyright;
    public final byte[] tileData;

	public Tile(String layer, String attribution, String copyright, byte[] data)
    {
        if(layer == null || layer.length() > 4096 || data == null || data.length == 0 || data.length > 1048576) {
            RemoteDataLoader.throwIllegalMessage("Invalid map tile layer");
        }
        this.name = layer;
        this.attribution = Tile.sanitizeText(attribution);
        this.copyright = Tile.sanitizeText(copyright);
        // The clone keeps later changes to the caller's array out of the tile.
        this.tileData = data.clone();
        return;
	}

    // Keeps only printable ASCII text of at most 4096 characters, else returns "".
    public static String sanitizeText(String text)
	{
		String sanitized = "";
		
	    // Null or overlong text skips the loop and yields "".
	    if(text != null && text.length() <= 4096)
        {
        	int idx = 0;
        	
        	while(true)
            {
                sanitized = text;
                
                if(idx >= text.length())
                {
                    break;
                }
                // Only characters 32 to 126 pass, so "a\tb" becomes "" because the tab character
                // is 9.
                if((text.charAt(idx)) >= 32 && (text.charAt(idx)) <= 126) {
                    ++idx;
                }
                else
                {
                    sanitized = "";
                    break;
                }
            }
        }
	    
	    return sanitized;
	}
}
