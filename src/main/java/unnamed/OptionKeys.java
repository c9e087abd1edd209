/*
 * Declares two config options, typed String and Class, under camerax target keys.
 */
package unnamed;

public interface OptionKeys extends ConfigSource {

    ConfigOption NAME_OPTION = new ConfigOption("camerax.core.target.name", String.class, null);
    ConfigOption CLASS_OPTION = new ConfigOption("camerax.core.target.class", Class.class, null);
}
