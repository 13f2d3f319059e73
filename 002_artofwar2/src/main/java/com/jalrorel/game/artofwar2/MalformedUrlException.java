package com.jalrorel.game.artofwar2;

import java.io.IOException;

/*
 * Класс исключения, возникающего в случае некорректности (мальформированности) URL-адреса.
 *
 */
public final class MalformedUrlException extends IOException 
{

    /**
     * Создает объект исключения для обозначения некорректности (мальформированности) URL-адреса.
     */
    public MalformedUrlException() 
    {
        // Carries no message. The cause of the failure is not kept.
        super();
    }
}
