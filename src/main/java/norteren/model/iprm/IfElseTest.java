/*
 * Builds large chained networks of instances inside the IPrm model passed to the constructor, so
 * the model can be filled with a fixed, repeatable shape of many linked objects. Every public
 * method follows the same order. It turns off the model's invariant check and sets default forward
 * sampling. It then picks the needed PrmClass objects out of cm.getPossibleIPrmsToCreate() by name
 * and picks reference slots between them by label. Finally it creates instances with
 * createIPrmClass and links them with connectIPrmClasses. createModel and createModel1 repeat
 * groups whose only link is address to language, while createModel2 and createModel3 also chain
 * each group to the previous one. All four methods add to the same cm and nothing in them removes
 * earlier instances, so calling more than one on an object stacks their instances into one model.
 */
package norteren.model.iprm;

import abstractmodeller.model.prm.PrmClass;
import abstractmodeller.model.prm.ReferenceSlot;
import abstractmodeller.throwables.exceptions.FaultyPostconditionException;

import java.util.ArrayList;

/**
 * Holds one model reference and offers four builders that differ only in loop count (10000 or
 * 20000) and in how densely consecutive groups are linked.
 */
public class IfElseTest {

    /**
     * The model every builder reads classes from and writes instances into. It stays null until
     * the constructor sets it, so each createModel method needs an object built with a non-null
     * model.
     */
    IPrm cm = null;
    ArrayList<PrmClass> prmClasses;
    ArrayList<IPrmClass> iPrmClasses;
    String path = "C:\\Users\\sampleuser\\Desktop\\workdir\\ifElseAutoGenerate\\";
    /**
     * Only stores the model reference; no class lookup or instance creation happens until one of
     * the createModel methods is called.
     */
    public IfElseTest(IPrm cm) {
        this.cm = cm;
    } 


    /**
     * Loose variant with 10000 repeated groups. Instances are created in this order: one
     * communicationNeed and one referenceLanguage, a first actor/mps/address/language group, 10000
     * more such groups, and then five links from the first and last actor to the two shared
     * instances. That makes 2 + 4 + 4 × 10000 = 40,006 createIPrmClass calls and 2 + 10000 + 5 =
     * 10,007 connectIPrmClasses calls.
     */
    public void createModel() throws FaultyPostconditionException {
        try {
            // Middleware (mps)
            // Actor (actor)
            // Language (language)
            // Language Translation (languagetranslation)
            // Address (address)

            int number = 10000;

            PrmClass actor = null;
            PrmClass mps = null;
            PrmClass langauge = null;
            PrmClass languageTranslation = null;
            PrmClass address = null;
            PrmClass communicationNeed = null;
            PrmClass referenceLangauge = null;

            ReferenceSlot actor2referenceLanguage = null;
            ReferenceSlot actor2communicationNeed = null;
            ReferenceSlot actorOwnAddress = null;
            ReferenceSlot langauge2address = null;
            ReferenceSlot refLan2ComNeed = null;

            // Both settings are applied before any class lookup or instance creation, so every
            // create and connect call below runs under them.
            cm.setInvariantCheck(false);
            cm.setDefaultForwardSamplingConfigurations();



            // Matching is case-insensitive, so a class named "Actor" fills actor. If two classes
            // match the same name, the later one in the list wins. A name with no match leaves its
            // variable null, and the first method call on it throws NullPointerException; for
            // actor that happens at the next statement.
            for (PrmClass prmClass : cm.getPossibleIPrmsToCreate()) {

                if (prmClass.getName().equalsIgnoreCase("actor"))
                    actor = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("mps"))
                    mps = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("language"))
                    langauge = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("languagetranslation"))
                    languageTranslation = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("address"))
                    address = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("communicationNeed"))
                    communicationNeed = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("referencelanguage"))
                    referenceLangauge = prmClass;

            }

            ArrayList<ReferenceSlot> abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(mps);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref6")) {
                    break;
                }

            }

            // Unlike the label searches using equalsIgnoreCase, startsWith is case-sensitive, so a
            // label beginning with "Own" would not match. The loop has no break, so if several
            // labels start with "own", the last one in the list becomes actorOwnAddress. If none
            // does, it stays null and is still passed to connectIPrmClasses.
            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().startsWith("own"))
                    actorOwnAddress = ref;
                else if (ref.getLabel().startsWith("know")) {
                }
            }

            // Each label search keeps the first slot whose label equals the wanted text ignoring
            // case; break stops the scan there. Without a match the slot variable stays null.
            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(referenceLangauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    actor2referenceLanguage = ref;
                    break;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref1")) {
                    actor2communicationNeed = ref;
                    break;
                }
            }

            abstractReferenceSlots = mps.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("addressingLanguageqq")) {
                    break;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    break;
                }
            }


            // The Ref7 slot found here, from language toward address, is the one used for every
            // address/language pair built below.
            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref7")) {
                    langauge2address = ref;
                    break;
                }
            }

            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(languageTranslation);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref4")) {
                    break;
                }
            }

            // Ref8 is looked up from referenceLanguage toward communicationNeed and later links
            // the single rl instance to the single cn instance.
            abstractReferenceSlots = referenceLangauge.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref8")) {
                    refLan2ComNeed = ref;
                    break;
                }
            }
            //PRM classes are loaded.
            //Lets put them in space sequentially.

            ////Building basic structure.
            IPrmClass cn = cm.createIPrmClass(communicationNeed);
            // cn and rl are created once and shared. Only the first actor and the last actor are
            // linked to them, at the end of the method.
            IPrmClass rl = cm.createIPrmClass(referenceLangauge);

            IPrmClass actor1 = cm.createIPrmClass(actor);
            cm.createIPrmClass(mps);
            IPrmClass address1 = cm.createIPrmClass(address);
            IPrmClass lang1 = cm.createIPrmClass(langauge);

            // The first group is the only one in this method whose actor is linked to its address;
            // the looped groups get only the address/language link.
            cm.connectIPrmClasses(actor1, address1, actorOwnAddress);
            cm.connectIPrmClasses(address1, lang1, langauge2address);


            // Tracks the most recently created actor. Once the loop ends, it holds the actor from
            // iteration number, which is the "last actor" used in the final links.
            IPrmClass actorI_1 = actor1;

            // Runs from 1 to number inclusive, so number = 10000 gives exactly 10000 extra groups
            // of four instances and one connection each.
            for (int i = 1; i <= number; i++) {
                // Prints one progress line per iteration, so a full run writes 10000 lines to
                // standard output.
                System.out.println("Number = " + i);
                IPrmClass actorI = cm.createIPrmClass(actor);
                cm.createIPrmClass(mps);
                IPrmClass addressI = cm.createIPrmClass(address);
                IPrmClass langI = cm.createIPrmClass(langauge);

                cm.connectIPrmClasses(addressI, langI, langauge2address);

                actorI_1 = actorI;
            }


            // If number were 0, the loop would not run and actorI_1 would still equal actor1. Each
            // actor2communicationNeed and actor2referenceLanguage link would then be requested
            // twice for the same pair.
            cm.connectIPrmClasses(actor1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(actorI_1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(rl, cn, refLan2ComNeed);
            cm.connectIPrmClasses(actor1, rl, actor2referenceLanguage);
            cm.connectIPrmClasses(actorI_1, rl, actor2referenceLanguage);

        } catch (FaultyPostconditionException ex) {
            throw ex;
        }
    }




    /**
     * Same steps as createModel with number = 20000. That gives 2 + 4 + 4 × 20000 = 80,006
     * instances and 2 + 20000 + 5 = 20,007 connection calls.
     */
    public void createModel1() throws FaultyPostconditionException {
        try {
            // Middleware (mps)
            // Actor (actor)
            // Language (language)
            // Language Translation (languagetranslation)
            // Address (address)

            int number = 20000;

            PrmClass actor = null;
            PrmClass mps = null;
            PrmClass langauge = null;
            PrmClass languageTranslation = null;
            PrmClass address = null;
            PrmClass communicationNeed = null;
            PrmClass referenceLangauge = null;

            ReferenceSlot actor2referenceLanguage = null;
            ReferenceSlot actor2communicationNeed = null;
            ReferenceSlot actorOwnAddress = null;
            ReferenceSlot langauge2address = null;
            ReferenceSlot refLan2ComNeed = null;

            // As in createModel, both model settings are changed before the first lookup, so they
            // hold for every create and connect call that follows.
            cm.setInvariantCheck(false);
            cm.setDefaultForwardSamplingConfigurations();



            // Same case-insensitive name match as in createModel. The last matching class wins,
            // and a missing name leads to NullPointerException on the first use of that variable.
            for (PrmClass prmClass : cm.getPossibleIPrmsToCreate()) {

                if (prmClass.getName().equalsIgnoreCase("actor"))
                    actor = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("mps"))
                    mps = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("language"))
                    langauge = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("languagetranslation"))
                    languageTranslation = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("address"))
                    address = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("communicationNeed"))
                    communicationNeed = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("referencelanguage"))
                    referenceLangauge = prmClass;

            }

            ArrayList<ReferenceSlot> abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(mps);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref6")) {
                    break;
                }

            }

            // The "own" prefix test is case-sensitive and has no break, so the last slot whose
            // label starts with "own" becomes actorOwnAddress.
            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().startsWith("own"))
                    actorOwnAddress = ref;
                else if (ref.getLabel().startsWith("know")) {
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(referenceLangauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    actor2referenceLanguage = ref;
                    break;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref1")) {
                    actor2communicationNeed = ref;
                    break;
                }
            }

            abstractReferenceSlots = mps.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("addressingLanguageqq")) {
                    break;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    break;
                }
            }


            // As in createModel, this slot is reused for every address/language connection,
            // including the 20000 made in the loop.
            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref7")) {
                    langauge2address = ref;
                    break;
                }
            }

            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(languageTranslation);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref4")) {
                    break;
                }
            }

            abstractReferenceSlots = referenceLangauge.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref8")) {
                    refLan2ComNeed = ref;
                    break;
                }
            }
            //PRM classes are loaded.
            //Lets put them in space sequentially.

            ////Building basic structure.
            IPrmClass cn = cm.createIPrmClass(communicationNeed);
            // Shared single instances; only actor1 and the final actorI_1 are linked to them.
            IPrmClass rl = cm.createIPrmClass(referenceLangauge);

            IPrmClass actor1 = cm.createIPrmClass(actor);
            cm.createIPrmClass(mps);
            IPrmClass address1 = cm.createIPrmClass(address);
            IPrmClass lang1 = cm.createIPrmClass(langauge);

            cm.connectIPrmClasses(actor1, address1, actorOwnAddress);
            cm.connectIPrmClasses(address1, lang1, langauge2address);

            // Starts at actor1 and is overwritten each iteration, so after the loop it names the
            // 20000th looped actor.
            IPrmClass actorI_1 = actor1;

            // 20000 iterations, each creating four instances and making one connection, with a
            // progress line printed first.
            for (int i = 1; i <= number; i++) {
                System.out.println("Number = " + i);
                IPrmClass actorI = cm.createIPrmClass(actor);
                cm.createIPrmClass(mps);
                IPrmClass addressI = cm.createIPrmClass(address);
                IPrmClass langI = cm.createIPrmClass(langauge);

                cm.connectIPrmClasses(addressI, langI, langauge2address);

                actorI_1 = actorI;
            }


            // The two communicationNeed links and the two referenceLanguage links all go to the
            // same cn and rl. With number = 0 the first-actor and last-actor calls would name the
            // same actor.
            cm.connectIPrmClasses(actor1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(actorI_1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(rl, cn, refLan2ComNeed);
            cm.connectIPrmClasses(actor1, rl, actor2referenceLanguage);
            cm.connectIPrmClasses(actorI_1, rl, actor2referenceLanguage);

        } catch (FaultyPostconditionException ex) {
            throw ex;
        }
    }


    //////MODEL 2 	
    public void createModel2() throws FaultyPostconditionException {
        try {
            // Middleware (mps)
            // Actor (actor)
            // Language (language)
            // Language Translation (languagetranslation)
            // Address (address)

            int number = 10000;

            PrmClass actor = null;
            PrmClass mps = null;
            PrmClass langauge = null;
            PrmClass languageTranslation = null;
            PrmClass address = null;
            PrmClass communicationNeed = null;
            PrmClass referenceLangauge = null;

            // Unlike the first two builders, every slot found below is kept in one of these
            // variables and used in the linking steps.
            ReferenceSlot actor2mps = null;
            ReferenceSlot actor2referenceLanguage = null;
            ReferenceSlot actor2communicationNeed = null;
            ReferenceSlot actorOwnAddress = null;
            ReferenceSlot actorKnowsAddress = null;
            ReferenceSlot mps2language = null;
            ReferenceSlot actor2language = null;
            ReferenceSlot langauge2address = null;
            ReferenceSlot language2languageTranslation = null;
            ReferenceSlot refLan2ComNeed = null;

            cm.setInvariantCheck(false);
            cm.setDefaultForwardSamplingConfigurations();



            for (PrmClass prmClass : cm.getPossibleIPrmsToCreate()) {

                if (prmClass.getName().equalsIgnoreCase("actor"))
                    actor = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("mps"))
                    mps = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("language"))
                    langauge = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("languagetranslation"))
                    languageTranslation = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("address"))
                    address = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("communicationNeed"))
                    communicationNeed = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("referencelanguage"))
                    referenceLangauge = prmClass;

            }

            // The first slot labelled Ref6, ignoring case, among actor's slots toward mps becomes
            // actor2mps. It links each actor to its own mps and to the previous group's mps.
            ArrayList<ReferenceSlot> abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(mps);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref6")) {
                    actor2mps = ref;
                    break;
                }

            }

            // Both prefixes are now kept. The loop has no break, so the last "own" slot and the
            // last "know" slot win. Labels starting with neither prefix are ignored, and the
            // prefix test is case-sensitive.
            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().startsWith("own"))
                    actorOwnAddress = ref;
                else if (ref.getLabel().startsWith("know")) {
                    actorKnowsAddress = ref;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(referenceLangauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    actor2referenceLanguage = ref;
                    break;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref1")) {
                    actor2communicationNeed = ref;
                    break;
                }
            }

            // The mps-to-language slot is chosen by exact label text, ignoring case only. Without
            // a match mps2language stays null and is still passed to connectIPrmClasses.
            abstractReferenceSlots = mps.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("addressingLanguageqq")) {
                    mps2language = ref;
                    break;
                }
            }

            // The label Ref3 is searched again, but in actor's slot list toward language rather
            // than toward referenceLanguage, so it can yield a different slot from
            // actor2referenceLanguage.
            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    actor2language = ref;
                    break;
                }
            }


            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref7")) {
                    langauge2address = ref;
                    break;
                }
            }

            // The Ref4 slot from language to languageTranslation joins each new translation
            // instance to two consecutive language instances in the loop.
            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(languageTranslation);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref4")) {
                    language2languageTranslation = ref;
                    break;
                }
            }

            abstractReferenceSlots = referenceLangauge.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref8")) {
                    refLan2ComNeed = ref;
                    break;
                }
            }
            //PRM classes are loaded.
            //Lets put them in space sequentially.

            ////Building basic structure.
            IPrmClass cn = cm.createIPrmClass(communicationNeed);
            // One communicationNeed and one referenceLanguage instance serve the whole model.
            IPrmClass rl = cm.createIPrmClass(referenceLangauge);

            IPrmClass actor1 = cm.createIPrmClass(actor);
            IPrmClass mps1 = cm.createIPrmClass(mps);
            IPrmClass address1 = cm.createIPrmClass(address);
            IPrmClass lang1 = cm.createIPrmClass(langauge);

            // The first group gets the same five in-group links that each looped group gets at the
            // start of an iteration. It has no translation or known-address link, since there is
            // no earlier group.
            cm.connectIPrmClasses(actor1, address1, actorOwnAddress);
            cm.connectIPrmClasses(actor1, mps1, actor2mps);
            cm.connectIPrmClasses(actor1, lang1, actor2language);
            cm.connectIPrmClasses(mps1, lang1, mps2language);
            cm.connectIPrmClasses(address1, lang1, langauge2address);


            // These three hold the previous group's actor, mps and language. Each iteration reads
            // them before overwriting them, which is what chains group i to group i − 1.
            IPrmClass actorI_1 = actor1;
            IPrmClass mpsI_1 = mps1;
            IPrmClass langI_1 = lang1;

            // For i = 1 the previous-group variables still point at actor1, mps1 and lang1, so the
            // first looped group is chained to the group built before the loop.
            for (int i = 1; i <= number; i++) {
                System.out.println("Number = " + i);
                IPrmClass actorI = cm.createIPrmClass(actor);
                IPrmClass mpsI = cm.createIPrmClass(mps);
                IPrmClass addressI = cm.createIPrmClass(address);
                IPrmClass langI = cm.createIPrmClass(langauge);


                // In-group links: the new actor owns its address and points to its own mps and
                // language, the mps points to the language, and the address is linked to the
                // language.
                cm.connectIPrmClasses(actorI, addressI, actorOwnAddress);
                cm.connectIPrmClasses(actorI, mpsI, actor2mps);
                cm.connectIPrmClasses(actorI, langI, actor2language);
                cm.connectIPrmClasses(mpsI, langI, mps2language);

                cm.connectIPrmClasses(addressI, langI, langauge2address);

                // A new translation instance is created each iteration and linked to both the
                // current and the previous language. For i = 1 it joins lang1 and the first looped
                // language, for i = 2 it joins that language and the second looped one, and so on,
                // giving 10000 translations for 10001 languages.
                IPrmClass langTrans = cm.createIPrmClass(languageTranslation);
                cm.connectIPrmClasses(langI, langTrans, language2languageTranslation);
                cm.connectIPrmClasses(langI_1, langTrans, language2languageTranslation);


                // The previous actor is linked to the current group's address through the "know"
                // slot. So address1 is known by no actor, and the last actor knows no address.
                cm.connectIPrmClasses(actorI_1, addressI, actorKnowsAddress);

                // The current actor also links to the previous language and mps. Each looped actor
                // therefore ends up with two actor2language links and two actor2mps links, while
                // actor1 has one of each.
                cm.connectIPrmClasses(actorI, langI_1, actor2language);
                cm.connectIPrmClasses(actorI, mpsI_1, actor2mps);


                // The shift must come after every use of the previous-group variables in this
                // iteration; moving it earlier would link the group to itself instead of to the
                // one before.
                actorI_1 = actorI;
                mpsI_1 = mpsI;
                langI_1 = langI;
            }


            // Only the ends of the chain, actor1 and the last looped actor, connect to cn and rl.
            // With number = 0 both calls in each pair would name actor1.
            cm.connectIPrmClasses(actor1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(actorI_1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(rl, cn, refLan2ComNeed);
            cm.connectIPrmClasses(actor1, rl, actor2referenceLanguage);
            cm.connectIPrmClasses(actorI_1, rl, actor2referenceLanguage);

        } catch (FaultyPostconditionException ex) {
            throw ex;
        }
    }



    /**
     * Same structure as createModel2 with number = 20000. That gives 2 + 4 + 5 × 20000 = 100,006
     * instances and 5 + 10 × 20000 + 5 = 200,010 connection calls.
     */
    public void createModel3() throws FaultyPostconditionException {
        try {
            // Middleware (mps)
            // Actor (actor)
            // Language (language)
            // Language Translation (languagetranslation)
            // Address (address)

            int number = 20000;

            PrmClass actor = null;
            PrmClass mps = null;
            PrmClass langauge = null;
            PrmClass languageTranslation = null;
            PrmClass address = null;
            PrmClass communicationNeed = null;
            PrmClass referenceLangauge = null;

            ReferenceSlot actor2mps = null;
            ReferenceSlot actor2referenceLanguage = null;
            ReferenceSlot actor2communicationNeed = null;
            ReferenceSlot actorOwnAddress = null;
            ReferenceSlot actorKnowsAddress = null;
            ReferenceSlot mps2language = null;
            ReferenceSlot actor2language = null;
            ReferenceSlot langauge2address = null;
            ReferenceSlot language2languageTranslation = null;
            ReferenceSlot refLan2ComNeed = null;

            cm.setInvariantCheck(false);
            cm.setDefaultForwardSamplingConfigurations();



            // Case-insensitive name match with the last match winning. A class missing from the
            // model leaves its variable null and the first call on it throws NullPointerException.
            for (PrmClass prmClass : cm.getPossibleIPrmsToCreate()) {

                if (prmClass.getName().equalsIgnoreCase("actor"))
                    actor = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("mps"))
                    mps = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("language"))
                    langauge = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("languagetranslation"))
                    languageTranslation = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("address"))
                    address = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("communicationNeed"))
                    communicationNeed = prmClass;
                else if (prmClass.getName().equalsIgnoreCase("referencelanguage"))
                    referenceLangauge = prmClass;

            }

            ArrayList<ReferenceSlot> abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(mps);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref6")) {
                    actor2mps = ref;
                    break;
                }

            }

            // Keeps the last "own" slot and the last "know" slot, by case-sensitive prefix.
            // actorKnowsAddress is used once per iteration to link the previous actor to the new
            // address.
            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().startsWith("own"))
                    actorOwnAddress = ref;
                else if (ref.getLabel().startsWith("know")) {
                    actorKnowsAddress = ref;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(referenceLangauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    actor2referenceLanguage = ref;
                    break;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref1")) {
                    actor2communicationNeed = ref;
                    break;
                }
            }

            abstractReferenceSlots = mps.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("addressingLanguageqq")) {
                    mps2language = ref;
                    break;
                }
            }

            abstractReferenceSlots = actor.getReferenceSlotToTargetPrmClassWithInheritance(langauge);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref3")) {
                    actor2language = ref;
                    break;
                }
            }


            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(address);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref7")) {
                    langauge2address = ref;
                    break;
                }
            }

            abstractReferenceSlots = langauge.getReferenceSlotToTargetPrmClassWithInheritance(languageTranslation);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref4")) {
                    language2languageTranslation = ref;
                    break;
                }
            }

            abstractReferenceSlots = referenceLangauge.getReferenceSlotToTargetPrmClassWithInheritance(communicationNeed);
            for (ReferenceSlot ref : abstractReferenceSlots) {
                if (ref.getLabel().equalsIgnoreCase("Ref8")) {
                    refLan2ComNeed = ref;
                    break;
                }
            }
            //PRM classes are loaded.
            //Lets put them in space sequentially.

            ////Building basic structure.
            IPrmClass cn = cm.createIPrmClass(communicationNeed);
            IPrmClass rl = cm.createIPrmClass(referenceLangauge);

            IPrmClass actor1 = cm.createIPrmClass(actor);
            IPrmClass mps1 = cm.createIPrmClass(mps);
            IPrmClass address1 = cm.createIPrmClass(address);
            IPrmClass lang1 = cm.createIPrmClass(langauge);

            cm.connectIPrmClasses(actor1, address1, actorOwnAddress);
            cm.connectIPrmClasses(actor1, mps1, actor2mps);
            cm.connectIPrmClasses(actor1, lang1, actor2language);
            cm.connectIPrmClasses(mps1, lang1, mps2language);
            cm.connectIPrmClasses(address1, lang1, langauge2address);


            // Previous-group trackers, first set to the pre-loop group so iteration 1 chains to
            // it.
            IPrmClass actorI_1 = actor1;
            IPrmClass mpsI_1 = mps1;
            IPrmClass langI_1 = lang1;

            // 20000 iterations, each printing a progress line, creating five instances and making
            // ten connections.
            for (int i = 1; i <= number; i++) {
                System.out.println("Number = " + i);
                IPrmClass actorI = cm.createIPrmClass(actor);
                IPrmClass mpsI = cm.createIPrmClass(mps);
                IPrmClass addressI = cm.createIPrmClass(address);
                IPrmClass langI = cm.createIPrmClass(langauge);


                cm.connectIPrmClasses(actorI, addressI, actorOwnAddress);
                cm.connectIPrmClasses(actorI, mpsI, actor2mps);
                cm.connectIPrmClasses(actorI, langI, actor2language);
                cm.connectIPrmClasses(mpsI, langI, mps2language);

                cm.connectIPrmClasses(addressI, langI, langauge2address);

                // Each translation bridges the previous and current language instances, so 20001
                // language instances in a row are joined by 20000 translations.
                IPrmClass langTrans = cm.createIPrmClass(languageTranslation);
                cm.connectIPrmClasses(langI, langTrans, language2languageTranslation);
                cm.connectIPrmClasses(langI_1, langTrans, language2languageTranslation);


                // Links across groups: the previous actor knows the new address, and the new actor
                // also points at the previous language and mps.
                cm.connectIPrmClasses(actorI_1, addressI, actorKnowsAddress);

                cm.connectIPrmClasses(actorI, langI_1, actor2language);
                cm.connectIPrmClasses(actorI, mpsI_1, actor2mps);


                // Must stay at the end of the iteration, after every connection that reads the
                // previous group.
                actorI_1 = actorI;
                mpsI_1 = mpsI;
                langI_1 = langI;
            }


            // Links only the first and the last actor to the shared cn and rl, plus the single
            // rl-to-cn link.
            cm.connectIPrmClasses(actor1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(actorI_1, cn, actor2communicationNeed);
            cm.connectIPrmClasses(rl, cn, refLan2ComNeed);
            cm.connectIPrmClasses(actor1, rl, actor2referenceLanguage);
            cm.connectIPrmClasses(actorI_1, rl, actor2referenceLanguage);

        } catch (FaultyPostconditionException ex) {
            throw ex;
        }
    }

}
