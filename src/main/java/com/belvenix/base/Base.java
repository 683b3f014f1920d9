package com.belvenix.base;

/**
  *
  * A base class which provides access to common classes and methods.
  * <p>
  * Specifically, it provides easy access to the global configuration (
  *   a {@link com.belvenix.base.Config Config} object assigned to <code>config</code>
  *   and initialized via a call to 
  *   {@link com.belvenix.base.Config#getGlobal() Config.getGlobal()} ).
  *
  */
public class Base {

    /**
      * Global Config object for easy access. 
      * <p>
      * <b>Note:</b> This gets initialized via the following invocation - <code>
      * {@link com.belvenix.base.ISCInit#go ISCInit.go()};{@link com.belvenix.base.Config#getGlobal Config.getGlobal()}</code>
      * <p>
      * Subclasses of <code>Base</code> should <code>import</code> this field
      * specifically. For example -
      * <pre>
      *    import com.belvenix.base.Base;
      *    //access the 'foo' config property via the 'config' field:
      *    Object foo_property = config.get( "foo" );
      * </pre>
      */
    public static Config config = new Config();

    static {
        // Use the static block to invoke the ISCInit.go() method. This will ensure that this 
        // class is initialized.
        // Note: We don't have any recursive dependency issues here because ISCInit doesn't
        // dependend on com.belvenix.base.Base
        ISCInit.go(Base.class.getName());
        // Until this line, config is the empty placeholder map created above.
        config = Config.getGlobal();
    }

    /**
     * Static initializers run in textual order, so this must stay below the static block to see
     * the loaded config. The value is fixed at class load, and later changes to "debug" don't
     * affect it.
     */
    public static final boolean globalDebug = config.getBoolean("debug", false);

}
