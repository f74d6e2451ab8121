/*
 * Holds a string that can be changed later and can chain to another container, whose text is
 * appended when the string is read.
 */
package de.ixnovo.javaPrint;

public class B2InfoContainer
{
  String string;
  B2InfoContainer binfo;

  public B2InfoContainer()
  {
    this("", null);
  }

  public B2InfoContainer(String s)
  {
    this(s, null);
  }

  public B2InfoContainer(B2InfoContainer binfo)
  {
    this("", binfo);
  }

  public B2InfoContainer(String s, B2InfoContainer binfo)
  {
    string = s;
    this.binfo = binfo;
  }

  public void setString(String s)
  {
    string = s;
  }

  public String getString()
  {
    // Concatenation recurses down the chain: "a" followed by a container holding "b" yields "ab".
    // A null own string puts "null" in front.
    if (binfo == null)
      return string;
    return string + binfo.getString();
  }
}
