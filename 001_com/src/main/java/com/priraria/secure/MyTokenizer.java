/*
 * Splits a string on a single delimiter character, returning one token per nextToken call and
 * keeping empty tokens; the delimiter can be changed between calls.
 */
package com.priraria.secure;

public class MyTokenizer
{
        private char ca[];
        private String st;
        private char d;
        private int i;

        public MyTokenizer(String s, char delim)
        {
                st=s;
                d=delim;
                ca=st.toCharArray();
                i=0;
        }

        public boolean hasMoreTokens()
        {
                // The test is <= rather than <, so a trailing delimiter still yields a final empty
                // token: "a," gives "a", then "" (leaving i=3), and an empty input gives one "".
                return (i<=ca.length);
        }

        public String nextToken()
        {
                int j=i;
                if(j>ca.length){
                        return "";
                }
                while ((i<ca.length) && (ca[i] !=d)){
                        ++i;}
                // Skips the delimiter. At the end of input this moves i past length, which turns
                // hasMoreTokens false.
                ++i;
                return st.substring(j,i-1);
        }

        public String nextToken(char newDelim)
        {
                d=newDelim;
                return nextToken();
        }

}
