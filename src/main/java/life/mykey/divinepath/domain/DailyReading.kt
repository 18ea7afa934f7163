/*
 * Supplies localized daily texts and a number derived from a date. universalDay builds a number
 * from a Calendar's year, month and day fields. dailyAdvice and dailyReading each map a number
 * from 1 to 9 to a fixed text, and dailyAdviceTitle gives a heading. All of them choose among
 * French, English and Spanish strings by handing the AppLanguage and the three strings to pick.
 * The functions keep no state and can be called in any order, but a number outside 1 to 9 makes
 * either text function throw instead of falling back.
 */
package life.mykey.divinepath.domain

import java.util.Calendar

/**
 * Only the language selects the heading. The strings go to pick in the order French, English,
 * Spanish, the same order every other call in this file uses, since pick receives them by
 * position.
 */
fun dailyAdviceTitle(language: AppLanguage): String = pick(
    language,
    "Ton conseil du jour",
    "Your daily guidance",
    "Tu consejo del día"
)

/**
 * Each branch returns one short, practical suggestion in the three languages. There is no default
 * text: 0, negative numbers or anything above 9 reach the else branch, and error() throws an
 * IllegalStateException. Callers must therefore pass a value already in 1 to 9.
 */
fun dailyAdvice(number: Int, language: AppLanguage): String = when (number) {
    // Number 1 covers a first concrete step toward a recurring idea. When editing any branch,
    // change all three translations together so they keep saying the same thing.
    1 -> pick(
        language,
        "Choisis une idée qui te revient souvent. Fais aujourd’hui le premier geste qui lui donnerait une forme concrète.",
        "Pick an idea you keep coming back to. Take one small step today that makes it tangible.",
        "Elige una idea que tengas presente a menudo. Da hoy un primer paso para hacerla realidad."
    )
    // Number 2 covers asking before answering; it shares the conversation theme of reading 2.
    2 -> pick(
        language,
        "Dans un échange important, prends le temps de poser une question avant de répondre.",
        "In a conversation that matters, ask a question before you answer.",
        "En una conversación importante, haz una pregunta antes de responder."
    )
    3 -> pick(
        language,
        "Mets des mots sur une idée que tu gardes pour toi. Écris-en deux lignes ou partage-la avec quelqu’un qui saura t’écouter.",
        "Put an idea you’ve kept to yourself into words. Write a couple of lines or share it with someone who listens well.",
        "Pon en palabras una idea que te has guardado. Escribe un par de líneas o compártela con alguien que sepa escuchar."
    )
    // Number 4 covers a ten-minute push on a pending task, the same theme as reading 4.
    4 -> pick(
        language,
        "Choisis une tâche en suspens et dégage dix minutes pour t’en occuper. Décide d’avance quel petit résultat te fera dire que tu as avancé.",
        "Choose one unfinished task and give it ten minutes. Decide beforehand what small result would feel like progress.",
        "Elige una tarea pendiente y dedícale diez minutos. Decide de antemano qué pequeño resultado te haría sentir que avanzaste."
    )
    5 -> pick(
        language,
        "Change un détail de ta routine et remarque ce que ça t’apporte.",
        "Change one detail of your routine and notice how it feels.",
        "Cambia un detalle de tu rutina y observa cómo te sientes."
    )
    6 -> pick(
        language,
        "Pense à une personne à qui tu aimerais consacrer un moment. Propose un geste simple en gardant aussi du temps pour toi.",
        "Think of someone you’d like to spend time with. Offer a small gesture and leave some time for yourself, too.",
        "Piensa en alguien a quien quieras dedicarle un momento. Ten un gesto sencillo y reserva también un tiempo para ti."
    )
    7 -> pick(
        language,
        "Avant de trancher une question, note ce que tu sais déjà et ce qui te manque. Reviens-y après un moment de calme.",
        "Before making a decision, jot down what you know and what you still need to learn. Come back to it after a quiet moment.",
        "Antes de tomar una decisión, anota lo que sabes y lo que te falta por saber. Retoma la cuestión después de un momento de calma."
    )
    8 -> pick(
        language,
        "Prends une priorité concrète et décide du prochain geste qui dépend de toi.",
        "Pick a practical priority and name the next step within your control.",
        "Elige una prioridad concreta y piensa en el siguiente paso que depende de ti."
    )
    // Number 9 covers finishing something and moving on; it is the last valid input, and 10
    // already throws.
    9 -> pick(
        language,
        "Regarde ce que tu es prêt à terminer. Un message à envoyer ou une décision à noter pourrait te permettre de passer à la suite.",
        "Think about something you feel ready to finish. Sending a message or writing down a decision could help you move on.",
        "Piensa en algo que ya quieras cerrar. Enviar un mensaje o dejar una decisión por escrito podría ayudarte a pasar a lo que sigue."
    )
    else -> error("Day number must be between 1 and 9")
}

/**
 * The fields are read in the Calendar's own time zone. The same instant can therefore give a
 * different result when the Calendar is set to another zone.
 */
fun universalDay(date: Calendar): Int {
    // Only the year passes through reduceNumerology before the sum. Reducing the month or day here
    // as well would change the total fed to the final reduction.
    val yearReduced = reduceNumerology(date.get(Calendar.YEAR))
    // Calendar.MONTH is zero-based, so a day in the third month reads 2 here and becomes 3;
    // dropping the + 1 would shift every result.
    val monthNumber = date.get(Calendar.MONTH) + 1
    // DAY_OF_MONTH is already one-based and goes into the sum unreduced, anywhere from 1 to 31.
    val dayNumber = date.get(Calendar.DAY_OF_MONTH)
    // For the 15th of the third month with a reduced year y, the value reduced here is y + 3 + 15
    // = y + 18.
    return reduceNumerology(yearReduced + monthNumber + dayNumber)
}

/**
 * Same range and failure rule as dailyAdvice, but each text is a reflective question about an
 * everyday situation, not an instruction. Each number covers the same theme as the advice with
 * that number, so a change of theme in one branch needs a matching change in dailyAdvice.
 */
fun dailyReading(number: Int, language: AppLanguage): String = when (number) {
    // Number 1 covers the part of a postponed idea the reader would start alone.
    1 -> pick(
        language,
        "Pense à une idée dont tu dis souvent « un jour, je vais le faire ». Si personne d’autre ne lançait le projet, quelle partie aurais-tu quand même envie de commencer ?",
        "Think of an idea you keep saying you’ll get around to. If nobody else got it started, which part would you still want to try?",
        "Piensa en esa idea de la que sueles decir «algún día lo haré». Si nadie diera el primer paso, ¿qué parte te darían ganas de empezar por tu cuenta?"
    )
    // Number 2 covers a curt reply that lingers, and what to ask to understand it.
    2 -> pick(
        language,
        "Un « d’accord » plus bref que d’habitude peut te rester en tête tout l’après-midi. Si ça t’arrive, qu’est-ce que tu aimerais demander à la personne pour comprendre ce qu’elle voulait dire ?",
        "A shorter ‘okay’ than usual can stay with you all afternoon. If that happens to you, what would you like to ask the person to understand what they meant?",
        "Un «está bien» más seco de lo habitual puede darte vueltas toda la tarde. Si te pasa, ¿qué te gustaría preguntarle a esa persona para entender qué quiso decir?"
    )
    // Number 3 covers words that came too late and how to say them now.
    3 -> pick(
        language,
        "Parfois, les mots justes te viennent une fois la conversation finie. Repense à une chose que tu aurais aimé dire. Comment la dirais-tu à quelqu’un avec qui tu te sens à l’aise ?",
        "Sometimes the right words come to you after the conversation is over. Think of something you wish you’d said. How would you put it to someone you feel at ease with?",
        "A veces encuentras las palabras justo después de que termina una conversación. Piensa en algo que te hubiera gustado decir. ¿Cómo se lo dirías a alguien de confianza?"
    )
    // Number 4 covers what blocks the start of a task that keeps being put off.
    4 -> pick(
        language,
        "Pense à une tâche que tu reportes chaque fois que tu la vois sur ta liste. Qu’est-ce qui te retient au moment de commencer ? Parfois, il manque juste une adresse ou une décision sur la première étape.",
        "Think of a task you put off each time you see it on your list. What stops you just as you’re about to start? Sometimes all you’re missing is an address or a decision about what comes first.",
        "Piensa en una tarea que pospones cada vez que la ves en tu lista. ¿Qué te frena justo al empezar? A veces solo falta conseguir una dirección o decidir cuál es el primer paso."
    )
    // Number 5 covers losing interest at the same point of a routine.
    5 -> pick(
        language,
        "Si tu décroches toujours au même moment d’une routine, qu’est-ce qui te manque à ce moment précis ? Peut-être que le but te plaît encore et que tu aimerais simplement t’y prendre autrement.",
        "If you always lose interest at the same point in a routine, what do you miss at that particular moment? Maybe you still care about the goal and would enjoy a different way of getting there.",
        "Si siempre pierdes el interés en el mismo punto de una rutina, ¿qué echas de menos en ese momento? Tal vez la meta todavía te importe y te apetezca otra manera de llegar."
    )
    // Number 6 covers listening rather than fixing when someone shares a problem.
    6 -> pick(
        language,
        "Quand quelqu’un te confie un souci, ton premier réflexe est-il de chercher comment le régler ? Repense à la dernière fois. Ce qui lui a fait du bien, c’était peut-être les dix minutes où tu l’as laissé parler.",
        "When someone tells you about a problem, is your first instinct to try to fix it? Think back to the last time. The part they appreciated may have been the ten minutes you gave them to talk.",
        "Cuando alguien te cuenta un problema, ¿lo primero que haces es buscar cómo resolverlo? Recuerda la última vez. Tal vez lo que más le sirvió fueron esos diez minutos que le diste para hablar."
    )
    // Number 7 covers rereading a message and naming the question behind it.
    7 -> pick(
        language,
        "Ça t’arrive de relire le même message plusieurs fois avant de répondre ? Essaie de nommer la question qui te revient à chaque lecture. Elle peut t’indiquer ce que tu cherches encore à comprendre.",
        "Do you ever reread the same message several times before replying? Try putting the question that keeps coming up into words. It may point to what you’re still trying to understand.",
        "¿A veces lees varias veces el mismo mensaje antes de contestar? Intenta poner en palabras la pregunta que te surge cada vez. Puede darte una pista de lo que aún quieres entender."
    )
    // Number 8 covers agreeing to favors before checking what can truly be promised.
    8 -> pick(
        language,
        "Quand on te demande un service, il peut t’arriver de dire oui avant de regarder ton horaire. Pense à la prochaine demande de ce genre. Qu’est-ce que tu pourrais vraiment promettre et pour quand ?",
        "When someone asks for a favor, you might say yes before checking your schedule. Think of the next request like that. What could you realistically promise, and by when?",
        "Cuando alguien te pide un favor, puede que digas que sí antes de mirar tu agenda. Piensa en la próxima vez. ¿A qué te podrías comprometer y para cuándo?"
    )
    // Number 9 covers habits to close out; any other number throws as in dailyAdvice.
    9 -> pick(
        language,
        "Y a-t-il quelque chose que tu continues par habitude alors que, si c’était à refaire, tu choisirais autrement ? Pense à ce qui te permettrait de tourner la page en sachant que tu as dit ou fait ce qui comptait pour toi.",
        "Is there something you keep doing out of habit that you’d choose differently if you were starting today? Think of what would let you move on knowing you’d said or done what mattered to you.",
        "¿Sigues haciendo algo por costumbre que, si empezaras hoy, harías de otra manera? Piensa en qué te permitiría cerrar esa etapa sabiendo que dijiste o hiciste lo que te importaba."
    )
    else -> error("Day number must be between 1 and 9")
}
