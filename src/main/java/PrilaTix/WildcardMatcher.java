/*
 * Whole-string glob matching. "*" matches any run, "?" one character, and "[...]" one character
 * from a set that may include ranges such as a-z. A backslash makes the next character literal.
 * Case folding applies only to literal characters, not to sets. matches and matchesFrom are
 * case-sensitive. A match succeeds only when pattern and string are both used up.
 */
package PrilaTix;

class WildcardMatcher
{

  public static boolean matches(String str, String pattern)
  {
    return matchesFrom(str.toCharArray(), 0, pattern.toCharArray(), 0);
  }

  public static boolean matchesFrom(char str[], int s, char pattern[], int p)
  {
    return matchesFromIgnoreCase(str, s, pattern, p, false);
  }

  public static boolean matchesFromIgnoreCase(char str[], int s, char pattern[], int p, boolean ignoreCase)
  {
    // Once the string is used up, only "*" can still match (as an empty run). Any other pattern
    // character fails.
    outer:
    for(; pattern.length != p;)
      if(str.length == s && pattern[p] != '*')
        return false;
      else
      if(pattern[p] == '*')
      {
        p++;
        // A trailing "*" swallows the rest of the string.
        if(pattern.length == p)
          return true;
        // Backtracks by retrying the rest of the pattern at each later position. "a*c" against
        // "abbc" fails at "bbc" and "bc", then succeeds at "c".
        while(!matchesFromIgnoreCase(str, s, pattern, p, ignoreCase)) 
          if(str.length == s++)
            return false;
        
        return true;
      } else
      if(pattern[p] == '?')
      {
        p++;
        s++;
      } else
      if(pattern[p] == '[')
      {
        // Character class of single characters and ranges such as a-z
        for(p++; pattern.length != p && pattern[p] != ']'; p++)
        {
          // A set member that is not a range start and does not match is skipped.
          if(pattern[p] != str[s])
          {
            if(pattern.length == p + 1 || pattern[p + 1] != '-')
              continue;
            if(pattern.length <= p + 2)
              return false;
            char eCh = pattern[p + 2];
            // Ranges work in either order. For 'c', both "a-e" and "e-a" pass one of the two
            // bounds tests.
            if((pattern[p] > str[s] || eCh < str[s]) && (pattern[p] < str[s] || eCh > str[s]))
            {
              // Skips the range's "-" and end character before trying the next member.
              p += 2;
              continue;
            }
          }
          // Matched: skip to the closing bracket
          for(; pattern.length == p || pattern[p] != ']'; p++)
            if(pattern.length == p)
            {
              // An unclosed set after a match backs up one place, so the step below leaves p at
              // the pattern's end.
              p--;
              break;
            }

          p++;
          s++;
          continue outer;
        }
        // No member matched, or the set was unclosed, so the character fails.
        return false;
      } else
      {
        // A trailing backslash has nothing to escape and fails the match.
        if(pattern[p] == '\\')
        {
          p++;
          if(pattern.length == p)
            return false;
        }
        char p1 = pattern[p];
        char s1 = str[s];
        if(ignoreCase)
        {
          p1 = Character.toUpperCase(p1);
          s1 = Character.toUpperCase(s1);
        }
        if(p1 == s1)
        {
          p++;
          s++;
        } else
        {
          return false;
        }
      }

    // Reached when the pattern is used up. It matches only if no characters of the string are left
    // over.
    return str.length == s;
  }
}
