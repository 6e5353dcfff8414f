package kd.bos.form.events;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
