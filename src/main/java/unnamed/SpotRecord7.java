/*
 * Holds a spot's frequency, time in seconds and comment, and assigns the comment a category from 1
 * to 4 once, at construction.
 */
package unnamed;

public final class SpotRecord7
{
    public final int frequency;
    public final int timestamp;
    public final String comment;
    public final int category;

    public SpotRecord7( int frequency, int timestampSeconds, String comment )
    {
        this.frequency = frequency;
        this.timestamp = timestampSeconds;
        this.comment = comment;
        // Only the last 160 characters are scanned. They are upper-cased and reduced to letters,
        // digits and '?', so cq pota becomes CQPOTA. The checks run P2P, then PARK?, then CQPOTA,
        // and the category is 1 if none match.
        int start = Math.max( 0, comment.length() - 160 );
        StringBuilder normalized = new StringBuilder( comment.length() - start );
        for ( int i = start; i < comment.length(); ++i )
        {
            char c = Character.toUpperCase( comment.charAt( i ) );
            if ( Character.isLetterOrDigit( c ) || c == '?' ) normalized.append( c );
        }
        String text = normalized.toString();
        this.category = text.contains( "P2P" ) ? 3 : text.contains( "PARK?" ) ? 4 : text.contains( "CQPOTA" ) ? 2 : 1;
    }
    @Override public final String toString() { return this.frequency + "@" + this.timestamp + ":" + this.comment; }
}
