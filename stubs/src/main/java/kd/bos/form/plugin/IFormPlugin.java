// Stand-in for the platform's plug-in type, through which plug-ins are handed to callbacks.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
