/*
 * Tests the SQLAlchemy and SQLModel model readers. Each test checks which classes become tables,
 * the columns' order and attributes, the references and the line spans. The first test spans four
 * modules, so bases resolve across files. It covers both kinds of declarative base: a
 * DeclarativeBase subclass and a name bound to declarative_base().
 */
package app.schema

import com.altatix.diagram.schema.python.model.ModelReference
import com.altatix.diagram.schema.python.model.ModelTarget
import com.altatix.diagram.schema.python.model.SqlAlchemyReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelTableTest {
    private fun parse(path: String, source: String) = PythonModule.parse(path, source.trimIndent())!!

    @Test
    fun `SQLAlchemy models, mixins, subclasses and Table calls become tables`() {
        // This Base is a declarative base because it subclasses DeclarativeBase.
        val base = parse(
            "models/base.py",
            """
            from sqlalchemy.orm import DeclarativeBase


            class Base(DeclarativeBase):
                pass
            """,
        )
        val user = parse(
            "models/user.py",
            """
            from typing import Optional

            from sqlalchemy import Column, ForeignKey, Integer, String, Table
            from sqlalchemy.orm import Mapped, mapped_column

            from .base import Base


            class Timestamps:
                __abstract__ = True
                created: Mapped[str] = mapped_column(String)


            class User(Base, Timestamps):
                __tablename__ = "users"
                id = Column(Integer, primary_key=True)
                nickname: Mapped[Optional[str]]
                org_id = Column("organisation_id", Integer, ForeignKey("orgs.id"), nullable=False)


            class Admin(User):
                level = Column(Integer, default=1)


            tags = Table("tags", Base.metadata, Column("id", Integer, primary_key=True))
            """,
        )
        // This Base is a declarative base because of the declarative_base() assignment. AuditLog
        // reaches it through "from legacy.db import Base".
        val legacyBase = parse(
            "legacy/db.py",
            """
            from sqlalchemy.ext.declarative import declarative_base

            Base = declarative_base()
            """,
        )
        val audit = parse(
            "legacy/audit.py",
            """
            from sqlalchemy import Column, ForeignKeyConstraint, Integer
            from legacy.db import Base


            class AuditLog(Base):
                id = Column(Integer, primary_key=True)
                user_id = Column(Integer)
                __table_args__ = (ForeignKeyConstraint(["user_id"], ["users.id"]),)

                def __tablename__(cls):
                    return cls.__name__.lower()
            """,
        )
        val tables = SqlAlchemyReader().read(listOf(base, user, legacyBase, audit))
        // The tags table from the Table() call comes after both class tables, although it is
        // declared in user.py, and it has no model.
        assertEquals(listOf("users" to "User", "auditlog" to "AuditLog", "tags" to null), tables.map { it.name to it.model })
        val (users, auditLog, tags) = tables
        // Column("organisation_id", ...) replaces the attribute name, and an Optional annotation
        // makes nickname a nullable str. User's own columns come first, then the mixin's created,
        // then Admin's level, whose default 1 is kept as text.
        assertEquals(
            listOf(
                "id Integer false true null", "nickname str true false null", "organisation_id Integer false false null",
                "created String false false null", "level Integer true false 1",
            ),
            users.columns.map { "${it.name} ${it.type} ${it.nullable} ${it.primaryKey} ${it.default}" },
        )
        // ForeignKey("orgs.id") gives a table target "orgs" on the renamed column, at the org_id
        // line.
        assertEquals(listOf(ModelReference("organisation_id", ModelTarget.Table("orgs"), 18)), users.references)
        assertEquals(Triple("models/user.py", 14, 18), Triple(users.file, users.line, users.endLine))
        assertEquals(listOf(ModelReference("user_id", ModelTarget.Table("users"), 8)), auditLog.references)
        assertEquals(listOf("id"), tags.columns.map { it.name })
    }

    @Test
    fun `SQLAlchemy abstract classes get no table, and __tablename__ = None merges into the parent table`() {
        // Mixin is abstract but holds id, Widget is the table, and Part, with __tablename__ =
        // None, adds its column to Widget's table. Gadget is abstract despite naming a table.
        val module = parse(
            "models.py",
            """
            from sqlalchemy import Column, Integer
            from sqlalchemy.orm import DeclarativeBase


            class Base(DeclarativeBase):
                pass


            class Mixin(Base):
                __abstract__ = True
                id = Column(Integer, primary_key=True)


            class Widget(Mixin):
                __tablename__ = "widgets"
                name = Column(Integer)


            class Part(Widget):
                __tablename__ = None
                extra = Column(Integer)


            class Gadget(Base):
                __tablename__ = "gadgets"
                __abstract__ = True
            """,
        )
        val tables = SqlAlchemyReader().read(listOf(module))
        // Gadget gets no table because __abstract__ outweighs its __tablename__.
        assertEquals(listOf("widgets"), tables.map { it.name })
        // Widget's own column comes first, then the id it inherits from Mixin, then Part's merged
        // column.
        assertEquals(listOf("name", "id", "extra"), tables.single().columns.map { it.name })
    }

    @Test
    fun `SQLModel table classes become tables with inherited fields and foreign keys`() {
        // TeamBase lacks table=True, so it gives no table, only inherited fields. Team has no
        // __tablename__, and the expected name is "team". The heroes Relationship is not expected
        // as a column.
        val module = parse(
            "sqlm/team.py",
            """
            from typing import List, Optional

            from sqlmodel import Field, Relationship, SQLModel


            class TeamBase(SQLModel):
                name: str = Field(default="x")


            class Team(TeamBase, table=True):
                id: Optional[int] = Field(default=None, primary_key=True)
                heroes: List["Hero"] = Relationship(back_populates="team")


            class HeroTeamLink(SQLModel, table=True):
                __tablename__ = "hero_team"
                team_id: Optional[int] = Field(default=None, foreign_key="team.id", primary_key=True)
                hero_id: Optional[int] = Field(default=None, foreign_key="hero.id", primary_key=True)
                age: int = 5
            """,
        )
        val tables = SqlModelTableMapper().read(listOf(module))
        assertEquals(listOf("team" to "Team", "hero_team" to "HeroTeamLink"), tables.map { it.name to it.model })
        val (team, link) = tables
        // Team's own id comes before the inherited name. Defaults are kept as source text, None
        // and the quoted "x". The Optional id is still reported non-nullable because it is the
        // primary key.
        assertEquals(listOf("id int false true None", "name str false false \"x\""), team.columns.map { "${it.name} ${it.type} ${it.nullable} ${it.primaryKey} ${it.default}" })
        assertEquals(Triple("sqlm/team.py", 10, 12), Triple(team.file, team.line, team.endLine))
        assertEquals(listOf("team_id", "hero_id", "age"), link.columns.map { it.name })
        // A plain "age: int = 5" assignment gives the default "5".
        assertEquals("5", link.columns.last().default)
        // The foreign_key strings give table targets from the part before the dot.
        assertEquals(listOf("team_id" to ModelTarget.Table("team"), "hero_id" to ModelTarget.Table("hero")), link.references.map { it.column to it.target })
    }

    @Test
    fun `a SQLModel sa_column gives the key, nullability and foreign key`() {
        // The Column inside sa_column supplies primary_key, nullable and the ForeignKey.
        // nullable=False overrides the Optional annotation.
        val module = parse(
            "item.py",
            """
            from typing import Optional

            import sqlalchemy as sa
            from sqlmodel import Field, SQLModel


            class Item(SQLModel, table=True):
                id: int = Field(sa_column=sa.Column(sa.Integer, primary_key=True))
                owner_id: Optional[int] = Field(sa_column=sa.Column(sa.Integer, sa.ForeignKey("owners.id"), nullable=False))
            """,
        )
        val table = SqlModelTableMapper().read(listOf(module)).single()
        assertEquals(listOf("id true false", "owner_id false false"), table.columns.map { "${it.name} ${it.primaryKey} ${it.nullable}" })
        assertEquals(listOf(ModelReference("owner_id", ModelTarget.Table("owners"), 9)), table.references)
    }
}
