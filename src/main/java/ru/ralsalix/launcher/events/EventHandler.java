package ru.ralsalix.launcher.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для прибавления метода для обработки события.
 * <p>Метод должен иметь всего один параметр
 * с указанием класса события (наследники {@link IEvent})</p>
 *
 * <p>Данная аннотация ставится на методы, имеющие свойство
 * реагировать на события.</p>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    
}
