// Stand-in for the platform's upload callbacks.
package kd.bos.form.control.events;

public interface UploadListener {

    void beforeUpload(BeforeUploadEvent e);

    void afterUpload(UploadEvent e);
}
