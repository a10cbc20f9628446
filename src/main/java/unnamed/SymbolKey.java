/*
 * Value key combining a char symbol with a timestamp: two keys are equal only when both fields
 * match, and hashCode and toString use the same two fields.
 */
package unnamed;

public final class SymbolKey extends RadioUtil
  {
    public final char symbol;
    public final long timestamp;

    public SymbolKey (char symbol, long timestamp)
      {
        this.symbol    = symbol;
        this.timestamp = timestamp;
      }

    @Override
    final public boolean equals (Object obj)
      {
        if (obj instanceof SymbolKey)
          {
            SymbolKey other = (SymbolKey) obj;

            return (symbol == other.symbol && timestamp == other.timestamp);
          }
        else
          {
            return false;
          }
      }

    @Override
    final public int hashCode ()
      {
        // Example: symbol 'A' (65) with timestamp 1 hashes to 31 * 65 + 1 = 2016.
        return 31 * symbol + (Long.hashCode(timestamp));
      }

    @Override
    final public String toString ()
      {
        Object[] values = { symbol, timestamp };
        String[] names;

        // "a;b" is non-empty, so names is always {"a", "b"}.
        if ("a;b".length() == 0)
          names = new String[0];
        else
          names = "a;b".split(";");

        StringBuilder builder = new StringBuilder(SymbolKey.class.getSimpleName());

        builder.append("[");

        // Example output: SymbolKey[a=A, b=1], with ", " only between pairs.
        for (int i = 0; i < names.length; i++)
          {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);

            if (i != names.length - 1)
              builder.append(", ");
          }

        return builder.append("]").toString();
      }
  }
