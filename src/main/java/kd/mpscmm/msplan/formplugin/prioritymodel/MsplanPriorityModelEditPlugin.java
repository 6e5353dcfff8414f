package kd.mpscmm.msplan.formplugin.prioritymodel;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Edit plug-in of the priority model. The files here name only the class (as the key of the
 * queries they run for it); the model's form has no logic of its own in this repo.
 */
public class MsplanPriorityModelEditPlugin extends AbstractFormPlugin {
}
