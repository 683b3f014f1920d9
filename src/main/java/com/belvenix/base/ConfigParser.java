package com.belvenix.base;

import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;

import org.apache.oro.text.perl.Perl5Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.collections.map.AbstractMapDecorator;

/**
 * Only get() interpolates, so entrySet(), values() and the other inherited methods return the raw
 * stored strings.
 */
public class ConfigParser extends AbstractMapDecorator {
     private static Logger log = new Logger(ConfigParser.class.getName());

     /** The keys whose values this thread is interpolating, so a reference cycle is caught. */
     private ThreadLocal interpolating = new ThreadLocal() {
       protected Object initialValue() { return new HashSet(); }
     };
     
     public ConfigParser (Map config) {
       super(config);
     }
     
     public ConfigParser () {
       super(new HashMap());
     }
     
     public void setConfigData(Map config){
       // Swaps the decorated map in place. The map is referenced, not copied, so later changes to
       // it show through.
       map = config;
     }
     
      /**
      * Override the <code>get()</code> method in order to perform variable interpolation
      * whenever processing a String value
      **/
     public Object get(Object configKey){
      
	  // if the name of the property isn't valid -- return
	  if (configKey == null) return null;
      
      Object value = super.get(configKey);
      if (value == null) return value;
      
      if (!(value instanceof String)) return value;
      
      // A key met again while its own value is interpolated refers to itself: no value, so the
      // reference to it fails.
      Set keys = (Set) interpolating.get();
      if (!keys.add(configKey)) return null;
      try{
        // On failure the raw, uninterpolated string is returned.
        value = interpolate(value.toString());
      }catch(Exception e){
        // get() can't throw checked exceptions, so just print the stack trace
        e.printStackTrace();
      }finally{
        keys.remove(configKey);
      }
      
      return value;
     }
     
     /**
      * Interpolates String values; any other value is returned unchanged.
      * @param value the value to interpolate the variables into
      * @throws Exception if the regex fails, or if a variable can't be replaced
      */
    protected Object interpolate(Object value) throws Exception{
      if (value instanceof String) return interpolate( (String) value );
      else return value;
    }
   
    /**
     * Scans the provided String for variables to interpolate. Variables to interpolate
     * are defined with a $ prefix - or a $ prefix and a {...} enclosure.  If the $...
     * is prefixed with any symbol other than \ then it'll be interpreted as a variable reference
     * @param str the string to interpolate the variables into
     * @throws Exception if the regex fails, or if a variable can't be replaced
     */    
    protected String interpolate(String str) throws Exception{
        if (str == null) return null;
        String value = str;
        Perl5Util regex = new Perl5Util();
        
        // match all variables with and without enclosures
        // process variables with enclosures first
        while( regex.match("m#(.*[^\\\\]|^)\\$\\{(.*?)\\}(.*)#", value) ) {
          String preMatch = regex.group(1);
          String match = regex.group(2);
          String postMatch = regex.group(3);
          value = (( preMatch == null ) ? "" : preMatch) + 
          interpolateVariable(match) + postMatch;

        }
        
        // process the variables without enclosures 
        while( regex.match("m#(.*[^\\\\]|^)\\$(.*)#", value) ) {
            String preMatch = regex.group(1);
            // group(2) is everything after the "$", so the rest of the string travels with the
            // name. "$HOME/bin" passes "HOME/bin", and interpolateVariable replaces only the
            // leading name.
            String match = regex.group(2);
            value = (( preMatch == null ) ? "" : preMatch) + 
            interpolateVariable(match);
        }
          
        // AT THIS POINT - we look to see if there are any \$ reference
        // if so - replace with just $
        value = regex.substitute("s'\\\\\\$'$'g", value);
        
        return value;
      }
    /**
     * Actual variable interpolation logic here.
     * @param variable String with variable referenced
     * @return String - variable with the reference replaced by it's value, or an Exception
     */
    protected String interpolateVariable(String variable) throws Exception{
      Perl5Util regex = new Perl5Util();
      // check to see if we have a jndi lookup against this variable?
      if (regex.match("m#jndi\\:([^:]+):([^:]+)?:(\\S+)#", variable)){
        // The form is "jndi:<context>:<attribute>:<name>", and each part is itself interpolated.
        String contextName = interpolate( regex.group(1) );
        
        String jndiKey = interpolate( regex.group(2) );

        // do the lookup here
        String name = interpolate( regex.group(3) );

        Context ctx = JNDI.bindConfiguredContext(contextName);
        String interpolatedValue = "";
        
        if ( ctx instanceof DirContext ) {
          Attributes attrs =
              ((DirContext) ctx).getAttributes(
                  name,
                  new String []{jndiKey}
              );

          Attribute attr = null;
          if (attrs != null) attr = attrs.get(jndiKey);

          //assign the value of the attribute if it's real
          if (attrs != null && attr != null){
            // multiple values are joined with commas
            for (NamingEnumeration ne = attr.getAll(); ne.hasMore(); ){
              // A multi-valued attribute with values a and b yields "a,b".
              interpolatedValue += ne.next().toString();
              if (ne.hasMore()) interpolatedValue += ",";
            }
            
          } else {
            throw new Exception("unable to resolve config variable: " + variable + " - lookup failed for key: " + jndiKey);
          }
        } else {
          throw new Exception("Resolved context type: " + ctx.getClass().getName() + " is not supported.");
        }

        // Escape single quotes, since the value is placed into a '-delimited
        // substitution expression
        if (interpolatedValue.indexOf("'")!=-1){
          interpolatedValue = regex.substitute("s/'/\\\\'/g", interpolatedValue);
        }

        variable = regex.substitute("s'jndi\\:([^:]+):([^:]+)?:(\\S+)'" + interpolatedValue + "'", variable);

      } else {

        // The name is the first run of word characters and dots. The substitution below replaces
        // only that run and keeps what follows.
        if (regex.match("m#([\\w.]+)#", variable)){
          // if we have a match, the variable name will be in regex
          String variableName = regex.group(1);

          // get the value of the variable
          Object interpolatedValue = get(variableName);
          
          if (interpolatedValue == null) {
            // Caught in get(), which then returns the raw string.
            throw new Exception("variable expansion failed for variable: " + variableName);
          }
          
          // get() has unescaped "\$" already; escape it again so the rescan of the result takes
          // no "$" of the value for a variable (interpolate() unescapes once, at the end)
          String theValue = interpolatedValue.toString().replace("$", "\\$");
          // Escape single quotes, since the value is placed into a '-delimited
          // substitution expression
        if (theValue.indexOf("'")!=-1){
          theValue = regex.substitute("s/'/\\\\'/g", theValue);
        }
          
          // replace the variable value in the "name" string with the value
          // we got from the lookup
          variable = regex.substitute("s'[\\w.]+'" + theValue + "'", variable);
          
        } else {

          // no legitimate variable name follows the $
          throw new Exception(
              "found variable expansion for directive '" + variable + "'" +
              "but I'm unable to match the characters following as a legitimate " +
              "variable name. Acceptable variable names must match [a-zA-Z_0-9]."
              );
        } 
      }

      return variable;
      
    }
}
