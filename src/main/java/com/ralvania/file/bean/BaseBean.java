/*
 * Base class that persists a subclass's own fields through SPUtils by reflection. Each field is
 * stored under the key "<simple class name>.<field name>", so a SkinModel title lands under
 * "SkinModel.title". saveObject writes values, getObject reads them back with type-based defaults,
 * and clearObject removes the keys. Subclasses must declare a concrete type argument, as SkinModel
 * extends BaseBean<SkinModel>, for the constructor to resolve entityClass.
 */
package com.ralvania.file.bean;

import android.util.Log;

import com.ralvania.file.ZipApplication;
import com.ralvania.file.utils.SPUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

public class BaseBean<T> {
    public Class<T> entityClass;

    public BaseBean() {
        // The cast needs a parameterized superclass; a direct new BaseBean() sees Object as its
        // superclass, which is not a ParameterizedType, and throws ClassCastException.
        entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * 保存单个对象的属性
     */
    public void saveObject() {
        Class clazz = this.getClass();
        String clazzName = clazz.getSimpleName();

        try {
            // getDeclaredFields covers only fields declared in the runtime subclass, so inherited
            // fields such as entityClass are never saved, read or cleared.
            Field[] field = clazz.getDeclaredFields();
            for (int i = 0; i < field.length; i++) {
                if (field != null) {
                    Field goodsField = clazz.getDeclaredField(field[i].getName());
                    goodsField.setAccessible(true);

                    String key = clazzName + "." + field[i].getName();
                    Object val = goodsField.get(this);
                    // Null fields are skipped, so any value stored earlier under that key stays in
                    // place.
                    if (val != null) {
                        SPUtils.put(ZipApplication.getContext(), key, val);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop, leaving the fields handled before it already saved.
            e.printStackTrace();
        }
    }

    /**
     * 获取保存的单个对象
     */
    public void getObject() {
        Class clazz = this.getClass();
        String clazzName = clazz.getSimpleName();

        try {
            Field[] field = clazz.getDeclaredFields();
            for (int i = 0; i < field.length; i++) {
                Field goodsField = clazz.getDeclaredField(field[i].getName());
                goodsField.setAccessible(true);

                String key = clazzName + "." + field[i].getName();
                // The stored type is chosen from the field's declared type; fields of other types
                // receive null.
                Object val = getKeyValue(key, field[i].getType());
                goodsField.set(this, val);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据参数类型取出相应的数据
     */
    private <T> T getKeyValue(String key, Class<T> cls) {
        // isAssignableFrom checks whether cls can hold a String, so a field typed as Object or
        // CharSequence also takes this branch with an empty-string default.
        if (cls.isAssignableFrom(String.class)) {
            return (T) SPUtils.get(ZipApplication.getContext(), key, "");
        } else if (cls.isAssignableFrom(Integer.class) || cls.isAssignableFrom(int.class)) {
            return (T) SPUtils.get(ZipApplication.getContext(), key, 0);
        } else if (cls.isAssignableFrom(Float.class) || cls.isAssignableFrom(float.class)) {
            return (T) SPUtils.get(ZipApplication.getContext(), key, 0f);
        } else if (cls.isAssignableFrom(Long.class) || cls.isAssignableFrom(long.class)) {
            return (T) SPUtils.get(ZipApplication.getContext(), key, 0);
        } else if (cls.isAssignableFrom(Boolean.class) || cls.isAssignableFrom(boolean.class)) {
            return (T) SPUtils.get(ZipApplication.getContext(), key, false);
        }
        Log.e("PreferenceConfig-->", key + "is not Basic attributes");
        // Reached for any type not matched above; the caller then assigns null to the field.
        return null;
    }

    /**
     * 清除当前这个类的所有属性存储
     */
    public void clearObject() {
        Class clazz = this.getClass();
        String clazzName = clazz.getSimpleName();

        try {
            Field[] field = clazz.getDeclaredFields();
            for (int i = 0; i < field.length; i++) {
                Field goodsField = clazz.getDeclaredField(field[i].getName());
                goodsField.setAccessible(true);

                String key = clazzName + "." + field[i].getName();
                // Removes every declared field's key, whether or not a value was ever saved.
                SPUtils.remove(ZipApplication.getContext(), key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取对象的属性值
     */
    public Object getFieldValue(String fildeName) {
        Object fieldVal = null;
        try {
            Class clazz = this.getClass();
            // Looks only at fields declared in the runtime class; a missing name throws, is
            // caught, and yields null.
            Field field = clazz.getDeclaredField(fildeName);
            field.setAccessible(true);
            fieldVal = field.get(this);
            return fieldVal;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldVal;
    }
}
