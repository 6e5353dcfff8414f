package kd.bos.metadata.entity.businessfield;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class MulBasedataField extends BasedataField {
}
