package kd.bos.entity.property;


/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class MuliLangTextProp extends TextProp {
    @Override
    public Object convert(Object value) {
        return value == null || value instanceof kd.bos.dataentity.entity.LocaleString ? value : new kd.bos.dataentity.entity.LocaleString(value.toString());
    }
}
